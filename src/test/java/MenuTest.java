/*
 * Each test starts the game in the Headless emulator with a memory record store and walks the
 * screens with game actions and soft keys. Checks read live fields by reflection: gameState, menu
 * indexes, subScreen, the music player and loaded texts. After each test the game loop is stopped
 * so the next Game starts fresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, logos, volume screen, title menu and its screens, pause menu and exit, run as a user
 * runs them.
 */
public class MenuTest {
    private Game game;

    @After
    public void end() throws Exception {
        game.end();
    }

    @Test
    public void startShowsLogosAndWritesTheFirstRecord() throws Exception {
        game = Game.started();
        assertEquals("BubbleGame", game.canvas.getClass().getName());
        assertEquals(1, game.state());
        // Opening with create false throws if the game did not create SET_PAO at start.
        RecordStore store = RecordStore.openRecordStore("SET_PAO", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // The memory store holds no save yet, so gameName shows the dashed text.
        assertEquals("--/-- --/--", game.get("gameName"));
        // The pause gives the logo image time to load before it is checked.
        Thread.sleep(400);
        assertTrue(game.get("logoImg") != null);
        game.toTitle();
        assertEquals(3, game.state());
    }

    @Test
    public void volumeScreenStartsAndReleasesTheTitleMusic() throws Exception {
        game = Game.started();
        // logoTimer reaching 40 is the point where keys act on the volume screen; toTitle waits
        // for the same value.
        while (game.getInt("logoTimer") < 40) {
            Thread.sleep(50);
        }
        Object music = game.get("musicPlayer");
        // Each RIGHT adds 20 to the music volume, so two give 40 and start track 0. The two LEFTs
        // back to 0 release the player, and playing turns false.
        game.action(Canvas.RIGHT);
        game.action(Canvas.RIGHT);
        assertEquals(40, Game.read(music, "volume"));
        assertEquals(true, Game.read(music, "playing"));
        assertEquals(0, Game.read(music, "track"));
        game.action(Canvas.LEFT);
        game.action(Canvas.LEFT);
        assertEquals(0, Game.read(music, "volume"));
        assertEquals(false, Game.read(music, "playing"));

        // DOWN moves to the effect volume; one RIGHT sets it to 20.
        game.action(Canvas.DOWN);
        game.action(Canvas.RIGHT);
        assertEquals(20, game.getInt("soundVolume"));
        game.action(Canvas.FIRE);
        assertEquals(3, game.await(3, 2000));
    }

    @Test
    public void titleMenuSkipsTheUnusedEntries() throws Exception {
        game = Game.started();
        game.toTitle();
        // Six DOWNs record the indexes 0, 1, 3, 4, 5, 9, so 2, 6, 7 and 8 are skipped. After 9 the
        // index wraps to 0, and UP from 0 wraps back to 9.
        int[] seen = new int[6];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = game.getInt("menuIndex");
            game.action(Canvas.DOWN);
        }
        assertArrayEquals(new int[] {0, 1, 3, 4, 5, 9}, seen);
        assertEquals(0, game.getInt("menuIndex"));
        game.action(Canvas.UP);
        assertEquals(9, game.getInt("menuIndex"));
    }

    @Test
    public void aboutShowsTheConfiguredTextAndScrolls() throws Exception {
        game = Game.started();
        game.toTitle();
        // Four DOWNs from 0 land on index 5, whose FIRE opens subScreen 2.
        for (int i = 0; i < 4; i++) {
            game.action(Canvas.DOWN);
        }
        game.action(Canvas.FIRE);
        assertEquals(2, game.getInt("subScreen"));
        String[] lines = (String[]) game.get("aboutLines");
        assertEquals("\u5e94\u7528\u540d\u79f0\uff1a\u6ce1\u6ce1\u5c04\u51fb", lines[0]);
        assertTrue(lines.length > 10);
        // Each DOWN scrolls by 10, so two give helpScroll 20.
        game.action(Canvas.DOWN);
        game.action(Canvas.DOWN);
        assertEquals(20, game.getInt("helpScroll"));
        game.key(Game.RIGHT_SOFT);
        assertEquals(-1, game.getInt("subScreen"));
    }

    @Test
    public void newGameGoesThroughStoryAndMapIntoPlay() throws Exception {
        game = Game.started();
        game.toTitle();
        game.action(Canvas.FIRE);
        assertEquals(16, game.await(16, 5000));
        // FIRE moves from state 16 to 17. The story then needs at least five more presses before
        // state 14.
        game.action(Canvas.FIRE);
        assertEquals(17, game.state());
        int presses = 0;
        while (game.state() == 17 && presses < 30) {
            game.action(Canvas.FIRE);
            presses++;
        }
        assertEquals(14, game.state());
        assertTrue(presses >= 5);
        // The first FIRE on state 14 shows the stage title; the second loads the level into play
        // with 42 bubbles.
        game.action(Canvas.FIRE);
        assertEquals(true, game.get("showStageTitle"));
        game.action(Canvas.FIRE);
        assertEquals(6, game.await(6, 5000));
        assertEquals(42, game.items("gameBubble").length);
        assertTrue(game.items("aimDots").length > 0);
    }

    @Test
    public void pauseMenuResumesAndGoesBackToTheTitle() throws Exception {
        game = Game.started();
        game.toPlay();
        // LEFT_SOFT pauses into state 4, and FIRE on the first entry resumes play.
        game.key(Game.LEFT_SOFT);
        assertEquals(4, game.state());
        game.action(Canvas.FIRE);
        assertEquals(6, game.state());

        game.key(Game.LEFT_SOFT);
        game.action(Canvas.DOWN);
        game.action(Canvas.FIRE);
        assertEquals(0, game.getInt("subScreen"));
        game.key(Game.RIGHT_SOFT);
        // Back in the menu at entry 1, two UPs reach entry 4, so the menu wraps past 0.
        game.action(Canvas.UP);
        game.action(Canvas.UP);
        assertEquals(4, game.getInt("pauseMenuIndex"));
        game.action(Canvas.FIRE);
        assertEquals(12, game.state());
        game.key(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
        // FIRE reopens the state 12 question, and LEFT_SOFT confirms it: the title returns and the
        // bubble images are released.
        game.action(Canvas.FIRE);
        game.key(Game.LEFT_SOFT);
        assertEquals(3, game.state());
        assertTrue(game.get("bubbleImages") == null);
    }

    @Test
    public void exitScreenShowsTheConfiguredTextAndEndsTheMidlet() throws Exception {
        game = Game.started();
        game.toTitle();
        // UP from index 0 wraps to 9, whose FIRE gives state 13.
        game.action(Canvas.UP);
        game.action(Canvas.FIRE);
        assertEquals(13, game.state());
        game.key(Game.LEFT_SOFT);
        assertEquals(110, game.state());
        assertTrue(((String) game.get("helpText")).startsWith("\u611f\u8c22"));
        // RIGHT_SOFT ends the loop; after the pause the current MIDlet is no longer MainMIDlet.
        game.key(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(false, game.get("running"));
        assertFalse("MainMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }
}
