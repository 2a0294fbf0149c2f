import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each part of the game, in the order a player meets them, on one
 * MIDlet started in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpaceInvasionTest extends Emulator {

    /** Colour of the player's ship placeholder (misc1.png). */
    private static final int SHIP_COLOUR = 0x00c000;

    /**
     * Starts the MIDlet once for all the tests, which depend on each other's order.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void test1StartShowsTheMenuAfterTheSplash() throws Exception {
        // KEY_NUM5 leaves the splash that start waited for. The menu items are then read in their
        // on-screen order.
        press(Canvas.KEY_NUM5);
        waitUntil(() -> current() instanceof List);
        List menu = (List) current();
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = menu.getString(i);
        assertArrayEquals(new String[] {"New Game", "High Scores", "Exit", "Help", "About"}, items);

        // The splash screen made with a title and a version writes them (in black).
        SplashScreen splash = new SplashScreen(Display.getDisplay(midlet), menu, Image.createImage("/misc0.png"), "SpaceInvasion", "1.0");
        // Making the splash screen is enough to put it on screen; no other call is made.
        waitUntil(() -> current() == splash);
        // Masking with 0xffffff drops the alpha byte, so any pure black pixel counts as written
        // text.
        assertTrue("no text", Arrays.stream(screen(splash, splash::paint)).anyMatch(pixel -> (pixel & 0xffffff) == 0));
        // The key takes the player to the menu passed to the splash's constructor.
        press(Canvas.KEY_NUM5);
        waitUntil(() -> current() == menu);
    }

    @Test
    public void test2PlayMovesTheShipWithinTheScreenAndShootsAliens() throws Exception {
        select("New Game");
        waitUntil(() -> current() instanceof GameCanvas);
        GameCanvas canvas = (GameCanvas) current();
        // Thirty LEFT presses push the ship against the left edge. After a pause it must still
        // show all 16 columns there.
        for (int i = 0; i < 30; i++)
            press(canvas.getKeyCode(Canvas.LEFT));
        waitUntil(() -> ship(canvas)[0] == 0);
        sleep(300);
        assertArrayEquals("the whole ship stays at the left edge", new int[] {0, 16}, ship(canvas));

        HighScores scores = HighScores.getInstance();
        // Each poll presses FIRE and waits 100 ms, until some shot has scored or the 10-second
        // limit of waitUntil fails the test.
        waitUntil(() -> {
            press(canvas.getKeyCode(Canvas.FIRE));
            sleep(100);
            return scores.getScore() > 0;
        });
        // KEY_NUM0 pauses the game and brings back the menu.
        press(Canvas.KEY_NUM0);
        waitUntil(() -> current() instanceof List);
    }

    /** The left edge and the width of the ship as the canvas shows it. */
    private static int[] ship(GameCanvas canvas) {
        // Counts the pixels of SHIP_COLOUR in the row 8 pixels above the canvas bottom. With no
        // such pixel, left stays -1 and width stays 0.
        int w = canvas.getWidth();
        int[] pixels = screen(canvas);
        int left = -1, width = 0;
        for (int x = 0; x < w; x++) {
            // The pixels are stored row after row, so the row at height minus 8 starts at (h - 8)
            // * w.
            if ((pixels[(canvas.getHeight() - 8) * w + x] & 0xffffff) == SHIP_COLOUR) {
                if (left < 0) left = x;
                width++;
            }
        }
        return new int[] {left, width};
    }

    @Test
    public void test3PauseAndContinueResumeTheSameGame() throws Exception {
        select("New Game");
        waitUntil(() -> current() instanceof GameCanvas);
        GameCanvas canvas = (GameCanvas) current();
        sleep(500); // the canvas shows (showNotify) before the player's first key
        press(Canvas.KEY_NUM0);
        waitUntil(() -> current() instanceof List);
        // While a game is paused, the first menu item is Continue.
        assertEquals("Continue", ((List) current()).getString(0));

        // Exactly 7 is expected after Continue, so this new game is still at zero here and
        // Continue must keep its score.
        HighScores.getInstance().addScore(7);
        sleep(200);
        // Two pictures taken one second apart must be equal.
        int[] paused = screen(canvas);
        sleep(1000);
        assertArrayEquals("nothing moves while paused", paused, screen(canvas));

        select("Continue");
        // After Continue the picture changes, and the same canvas is on screen.
        waitUntil(() -> !Arrays.equals(paused, screen(canvas)));
        assertEquals(canvas, current());
        assertEquals(7, HighScores.getInstance().getScore());
        press(Canvas.KEY_NUM0);
        waitUntil(() -> current() instanceof List);
    }

    @Test
    public void test4GameOverStoresATopFiveScoreOrTellsTheScore() throws Exception {
        GameEngine game = new GameEngine(new GameCanvas(midlet));
        // 12 points enter the top five, which brings up a form with the message and a name
        // TextField at index 1.
        game.getScoreStore().addScore(12);
        game.gameOver();
        waitUntil(() -> "Well done!".equals(current().getTitle()));
        Form form = (Form) current();
        assertEquals("Congratulations! You received 12 points and entered the TOP FIVE!",
                     ((StringItem) form.get(0)).getText());
        ((TextField) form.get(1)).setString("ACE");
        command("STORE");
        waitUntil(() -> "High scores".equals(current().getTitle()));
        // STORE shows the list with the score as four zero-padded digits, then the name.
        assertEquals("0012 - ACE", ((StringItem) ((Form) current()).get(0)).getText());

        // Five better scores: this one does not enter the list.
        HighScores scores = HighScores.getInstance();
        // Five scores, the lowest 15, all beat 5. test5 lists these same entries.
        scores.setNames(new String[] {"A", "B", "C", "D", "E"});
        scores.setScores(new int[] {50, 40, 30, 20, 15});
        game = new GameEngine(new GameCanvas(midlet));
        game.getScoreStore().addScore(5);
        game.gameOver();
        waitUntil(() -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().endsWith(" scored 5 points!"));
        // Dismissing the alert returns to the menu.
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitUntil(() -> current() instanceof List);
    }

    @Test
    public void test5HighScoresListsTheBestFirstAndClears() {
        select("High Scores");
        waitUntil(() -> "High scores".equals(current().getTitle()));
        Form form = (Form) current();
        assertEquals(5, form.size());
        assertEquals("0050 - A", ((StringItem) form.get(0)).getText());
        assertEquals("0015 - E", ((StringItem) form.get(4)).getText());

        // CLEAR empties the list. Opening High Scores again then shows only "No scores yet.", and
        // BACK returns to the menu.
        command("CLEAR");
        waitUntil(() -> current() instanceof Alert);
        assertEquals("High scores have been cleared.", ((Alert) current()).getString());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitUntil(() -> current() instanceof List);
        select("High Scores");
        waitUntil(() -> "High scores".equals(current().getTitle()));
        assertEquals("No scores yet.", ((StringItem) ((Form) current()).get(0)).getText());
        command("BACK");
        waitUntil(() -> current() instanceof List);
    }

    @Test
    public void test6HelpAndAboutShowTheirTexts() {
        // Help and About each show a form whose first item holds the text, and BACK returns to the
        // menu.
        select("Help");
        waitUntil(() -> "Help".equals(current().getTitle()));
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().contains("Press \"0\" to pause the game."));
        command("BACK");
        waitUntil(() -> current() instanceof List);

        select("About");
        waitUntil(() -> "About".equals(current().getTitle()));
        String about = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(about, about.startsWith("SpaceInvasion\nversion 1.0\n"));
        assertTrue(about, about.contains("Developed by Example Studio Inc. http://games.example/"));
        command("BACK");
        waitUntil(() -> current() instanceof List);
    }

    @Test
    public void test7ExitEndsTheMIDlet() {
        // Exit ends the MIDlet, after which the bridge no longer returns it; that is why this test
        // has to run last.
        select("Exit");
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
