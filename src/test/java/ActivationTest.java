/*
 * Drives a started game into play, then cuts maxTime so the trial ends at state 99, and presses
 * soft keys at the prompt to check the states that follow, the messages the emulator's Connection
 * records and the stored sent count. The last test uses file record stores in a freshly deleted
 * emulator folder, so a second Game over the same files can read back what the first one stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The trial ends at the SMS prompt; activation sends the messages that /dcn.bin describes.
 */
public class ActivationTest {
    private Game game;

    /**
     * Connection's fields are static and outlive each test, so they are put back before the game
     * loop is stopped.
     */
    @After
    public void end() throws Exception {
        Connection.allowSending = false;
        Connection.sent.removeAllElements();
        game.end();
    }

    private void toPrompt() throws Exception {
        // 200 replaces the MAX_VALUE that toPlay set, so the trial runs out; the wait allows two
        // seconds for state 99.
        game.set("maxTime", 200);
        assertEquals(99, game.await(99, 2000));
    }

    @Test
    public void aRefusedMessageShowsTheFailureScreen() throws Exception {
        game = Game.started();
        game.toPlay();
        toPrompt();
        String[] lines = (String[]) Game.read(game.get("openDialog"), "wrappedLines");
        assertTrue(String.join("", lines).indexOf("\u5df2\u53d1\u90010\u6761") > 0);
        game.key(Game.LEFT_SOFT);
        // The pause leaves the send attempt time to finish before the state is read.
        Thread.sleep(300);
        assertEquals(104, game.state());
        assertEquals(0, Connection.sent.size());
        game.key(Game.LEFT_SOFT);
        assertEquals(99, game.state());
        game.key(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void cancelAfterAClosedSavePromptShowsTheTitleAlone() throws Exception {
        game = Game.started();
        game.toPlay();
        // LEFT_SOFT opens the pause menu; two UPs and FIRE open subScreen 5, and two RIGHT_SOFTs
        // close it and return to play.
        game.key(Game.LEFT_SOFT);
        game.action(Canvas.UP);
        game.action(Canvas.UP);
        game.action(Canvas.FIRE);
        assertEquals(5, game.getInt("subScreen"));
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        assertEquals(6, game.state());
        toPrompt();
        game.key(Game.LEFT_SOFT);
        Thread.sleep(300);
        game.key(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
        assertEquals(-1, game.getInt("subScreen"));
        game.key(Game.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void sentMessagesActivateForGoodAndContinueLoadsTheSave() throws Exception {
        Game.deleteFiles(new File(System.getProperty("user.home"), ".microemulator"));
        Connection.allowSending = true;
        // With the folder just deleted, the file store starts with no save and no sent count.
        game = new Game("file");
        game.toPlay();
        game.board(new int[][] {{0, 110, 30}, {1, 130, 30}});
        // Key code 49 is '1', which saves this two-bubble board.
        game.key(49);
        toPrompt();
        game.key(Game.LEFT_SOFT);
        assertEquals(103, game.state());
        assertEquals(4, Connection.sent.size());
        Connection.Text message = (Connection.Text) Connection.sent.elementAt(3);
        assertEquals("sms://12345678", message.address);
        assertEquals("TEST00000000000001", message.text);
        game.action(Canvas.FIRE);
        assertEquals(6, game.state());
        game.end();

        // A new run over the same files: the count of 4 and the saved two bubbles are both read
        // back.
        game = new Game("file");
        assertEquals(4, ((Number) Game.read(game.get("openDialog"), "sent")).intValue());
        game.toPlay();
        assertEquals(2, game.items("gameBubble").length);
    }
}
