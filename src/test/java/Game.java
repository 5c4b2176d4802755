import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMIDlet in MicroEmulator's Headless host, in this JVM, sends keys as the
 * platform does and reads the live game by reflection (its classes come from the emulator's
 * MIDlet class loader).
 */
public class Game {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public final Canvas canvas;

    public Game(String rms) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms, "MainMIDlet"});
        Canvas found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Object current = display().getCurrent();
            if (current != null && current.getClass().getName().equals("BubbleGame")) {
                found = (Canvas) current;
            }
            Thread.sleep(50);
        }
        canvas = found;
    }

    public static Game started() throws Exception {
        return new Game("memory");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Presses and releases a raw key code, leaving time for a few frames.
     */
    public void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    public void action(int gameAction) throws InterruptedException {
        key(code(gameAction));
    }

    public Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    public void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static Object read(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    public static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public int state() throws Exception {
        return getInt("gameState");
    }

    /**
     * Waits up to ms for the state; returns the state seen last.
     */
    public int await(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return state();
    }

    /**
     * Through the logo and volume screens to the title menu.
     */
    public void toTitle() throws Exception {
        while (getInt("logoTimer") < 40) {
            Thread.sleep(50);
        }
        action(Canvas.FIRE);
        await(3, 2000);
    }

    /**
     * New game from the title: trivia, story, map and loading into play, with the trial and the
     * timed row drop held off so a test's own board stays as it set it.
     */
    public void toPlay() throws Exception {
        toTitle();
        action(Canvas.FIRE);
        await(16, 5000);
        for (int i = 0; i < 30 && state() != 14; i++) {
            action(Canvas.FIRE);
        }
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        await(6, 5000);
        set("maxTime", Integer.MAX_VALUE);
        set("dropInterval", Integer.MAX_VALUE);
    }

    public Object bubble(int color, int x, int y) throws Exception {
        Class type = canvas.getClass().getClassLoader().loadClass("Bubble");
        return type.getConstructor(byte.class, int.class, int.class).newInstance((byte) color, x, y);
    }

    /**
     * Replaces the fixed bubbles; each row is {colour, x, y}.
     */
    public void board(int[][] bubbles) throws Exception {
        Object[] items = new Object[bubbles.length];
        for (int i = 0; i < bubbles.length; i++) {
            items[i] = bubble(bubbles[i][0], bubbles[i][1], bubbles[i][2]);
        }
        set(get("gameBubble"), "items", items);
    }

    public Object[] items(String list) throws Exception {
        return (Object[]) read(get(list), "items");
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    /**
     * Fires the ready bubble of the given colour at angle degrees and waits for it to settle.
     */
    public void shoot(int color, int angle) throws Exception {
        set(get("ready"), "color", (byte) color);
        set("angle", angle);
        action(Canvas.FIRE);
        for (int i = 0; i < 100 && (items("movingBubbles").length > 0 || items("fallingBubbles").length > 0); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /**
     * Ends the game's loop; its run() then quits the MIDlet.
     */
    public void end() throws Exception {
        set("running", false);
        Thread.sleep(300);
    }

    /**
     * Deletes a file or folder with all it holds, e.g. the file record stores under user.home.
     */
    public static void deleteFiles(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFiles(children[i]);
        }
        file.delete();
    }
}
