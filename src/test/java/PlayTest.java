/*
 * Starts each test in play with the trial and the timed row drop held off. Tests overwrite the
 * board, score, level and target through reflection, shoot or press keys, and check the board
 * list, the score, the state and the saved record. Bubble slots sit on a 20 px grid, with the top
 * row at y 30 and rows 18 px apart. Saves are read straight from record 1 of the SET_PAO store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Play through the real game loop: flight, snapping, matching, dropping, rows, losing, levels
 * and saves.
 */
public class PlayTest {
    private Game game;

    @Before
    public void play() throws Exception {
        game = Game.started();
        game.toPlay();
    }

    @After
    public void end() throws Exception {
        game.end();
    }

    private int num(Object owner, String name) throws Exception {
        // Fields may be byte, short or int, so they are read through Number.
        return ((Number) Game.read(owner, name)).intValue();
    }

    @Test
    public void shotBouncesOffTheWallAndSnapsToATopRowSlot() throws Exception {
        // With an empty board, a 60-degree shot has to bounce off a wall; the bubble snaps to the
        // top row with x on a slot centre (x % 20 == 10) and direction 1.
        game.board(new int[0][]);
        game.shoot(0, 60);
        Object[] board = game.items("gameBubble");
        assertEquals(1, board.length);
        assertEquals(30, num(board[0], "y"));
        assertEquals(10, num(board[0], "x") % 20);
        assertEquals(1, num(board[0], "direction"));
        assertTrue(num(board[0], "x") > 110);
    }

    @Test
    public void threeOfAColourPopAndUnanchoredBubblesFall() throws Exception {
        // The straight-up shot joins the two colour-0 bubbles. Those three pop, and the colour-2
        // bubbles hanging from them fall, so only the colour-1 bubble at x 30 is left. The score
        // is 30 for the trio plus 10 for each of the two that fell: 50.
        game.board(new int[][] {{1, 30, 30}, {0, 110, 30}, {0, 130, 30}, {2, 140, 48}, {2, 150, 66}});
        game.set("score", 0);
        game.shoot(0, 90);
        Object[] board = game.items("gameBubble");
        assertEquals(1, board.length);
        assertEquals(30, num(board[0], "x"));
        assertEquals(30 + 2 * 10, game.getInt("score"));
    }

    @Test
    public void twoOfAColourStayAndTheShotSnapsBelow() throws Exception {
        // Neighbours of two different colours do not pop; the shot snaps into the slot below,
        // between them, at x 120 and y 48, with no score.
        game.board(new int[][] {{0, 110, 30}, {1, 130, 30}});
        game.set("score", 0);
        game.shoot(0, 90);
        Object[] board = game.items("gameBubble");
        assertEquals(3, board.length);
        assertEquals(120, num(board[2], "x"));
        assertEquals(48, num(board[2], "y"));
        assertEquals(0, game.getInt("score"));
    }

    @Test
    public void rowsDropInTimeAndKeyZeroSwitchesTheAim() throws Exception {
        game.board(new int[][] {{0, 110, 30}});
        // A short interval lets the timer add a row; the loop waits up to three seconds for
        // rowParity to flip.
        game.set("dropInterval", 400);
        for (int i = 0; i < 150 && game.getInt("rowParity") == 0; i++) {
            Thread.sleep(20);
        }
        // rowParity flips before the new row is added and sorted in the same frame.
        Thread.sleep(100);
        game.set("dropInterval", Integer.MAX_VALUE);
        Object[] board = game.items("gameBubble");
        // The new row of 10 sorts first, starting at x 20 on y 30, and pushes the old bubble down
        // to y 48 at index 10.
        assertEquals(11, board.length);
        assertEquals(30, num(board[0], "y"));
        assertEquals(20, num(board[0], "x"));
        assertEquals(48, num(board[10], "y"));

        // Key code 48 is '0', which switches aimMode to 0.
        game.key(48);
        assertEquals(0, game.getInt("aimMode"));
    }

    @Test
    public void aBubbleBelowTheLineLoses() throws Exception {
        // A bubble at y 280 is below the line, so state 10 follows within a second, and FIRE goes
        // back to the title.
        game.board(new int[][] {{0, 110, 280}});
        assertEquals(10, game.await(10, 1000));
        game.action(Canvas.FIRE);
        assertEquals(3, game.state());
    }

    @Test
    public void levelsRiseAtTheTargetAndEveryFifthOffersASave() throws Exception {
        // 1190 plus the 30 for a popped trio crosses the target: the level rises and play goes on.
        game.set("score", 1190);
        game.board(new int[][] {{0, 110, 30}, {0, 130, 30}});
        game.shoot(0, 90);
        assertTrue(game.getInt("level") > 1);
        assertEquals(6, game.state());

        // Going from level 5 to 6 offers a save in state 9. The next level has target 1500, four
        // colours and a score reset to 0.
        game.set("level", 5);
        game.set("score", 1190);
        game.board(new int[][] {{0, 110, 30}, {0, 130, 30}, {1, 10, 30}});
        game.shoot(0, 90);
        assertEquals(6, game.getInt("level"));
        assertEquals(9, game.state());
        assertEquals(1500, game.getInt("targetScore"));
        assertEquals(4, game.getInt("colorCount"));
        assertEquals(0, game.getInt("score"));

        // The first FIRE writes the save; the second moves on to state 16 with stageIndex 1.
        game.action(Canvas.FIRE);
        assertEquals(true, game.get("saveSucceeded"));
        assertEquals(6, savedLevel());
        game.action(Canvas.FIRE);
        assertEquals(16, game.await(16, 5000));
        assertEquals(1, game.getInt("stageIndex"));
    }

    @Test
    public void aStageClearAsksBeforeOverwritingASave() throws Exception {
        // Key 49 stores a save first, so clearing level 10 asks in state 19 before overwriting it;
        // LEFT_SOFT confirms and writes level 11.
        game.key(49);
        clearLevelTen();
        game.action(Canvas.FIRE);
        assertEquals(19, game.state());
        game.key(Game.LEFT_SOFT);
        assertEquals(11, savedLevel());
    }

    @Test
    public void aSaveThatCannotBeWrittenShowsNoSuccessAndNoContinue() throws Exception {
        game.end();
        File home = new File(System.getProperty("user.home"), ".microemulator");
        Game.deleteFiles(home);
        game = new Game("file");
        game.toPlay();
        File[] suites = home.listFiles((dir, name) -> name.startsWith("suite-"));
        // Replacing the store file with a directory makes the save write fail, so there is neither
        // a success nor a save to continue.
        File store = new File(suites[0], "SET_PAO.rs");
        assertTrue(store.delete() && store.mkdir());
        clearLevelTen();
        game.action(Canvas.FIRE);
        assertEquals(false, game.get("saveSucceeded"));
        assertEquals(false, game.get("hasSave"));
    }

    @Test
    public void afterLevelFortyTheGameIsCleared() throws Exception {
        // 4990 plus 30 reaches 5000 on level 40, which gives the cleared state 18; FIRE returns to
        // the title.
        game.set("level", 40);
        game.set("score", 4990);
        game.set("targetScore", 5000);
        game.board(new int[][] {{0, 110, 30}, {0, 130, 30}});
        game.shoot(0, 90);
        assertEquals(18, game.await(18, 1000));
        game.action(Canvas.FIRE);
        assertEquals(3, game.state());
    }

    @Test
    public void keyOneSavesTheBoardAndContinueAsksForActivation() throws Exception {
        game.board(new int[][] {{0, 110, 30}, {1, 130, 30}, {2, 120, 48}});
        game.key(49);
        byte[] record = record();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The record holds a boolean and a UTF string, then the level byte and a short count, then
        // each bubble's colour byte and x short.
        assertTrue(in.readBoolean());
        in.readUTF();
        assertEquals(1, in.readByte());
        assertEquals(3, in.readShort());
        assertEquals(0, in.readByte());
        assertEquals(110, in.readShort());

        // The pause menu's fifth entry and LEFT_SOFT go back to the title. With a save present,
        // FIRE on index 0 then gives state 20 instead of 16.
        game.key(Game.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            game.action(Canvas.DOWN);
        }
        game.action(Canvas.FIRE);
        game.key(Game.LEFT_SOFT);
        assertEquals(3, game.state());
        game.action(Canvas.FIRE);
        assertEquals(20, game.state());
    }

    private void clearLevelTen() throws Exception {
        game.set("level", 10);
        // 1490 plus 30 passes the 1500 target, and level 10 is a fifth level, so the save offer
        // appears.
        game.set("score", 1490);
        game.set("targetScore", 1500);
        game.board(new int[][] {{0, 110, 30}, {0, 130, 30}, {1, 10, 30}});
        game.shoot(0, 90);
        assertEquals(9, game.state());
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SET_PAO", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static int savedLevel() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        // The boolean and the string are skipped; the third field is the saved level.
        in.readBoolean();
        in.readUTF();
        return in.readByte();
    }
}
