import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. Loads assets and creates the GUI.
 */
public class SpaceInvasion extends MIDlet {

    /** Debug flag. */
    public static final boolean DEBUG = false;

    private Display display;
    private Gauge loadGauge;
    private int loadProgress;
    /**
     * The gauge range. Each advanceLoadProgress() call adds one step.
     */
    private static final int GAUGE_MAX = 26;
    private Form loadingForm;

    private List menu;
    /**
     * Handlers match entries by text, not index, because "Continue" may be inserted at index 0.
     */
    private String[] menuItems = {"New Game", "High Scores", "Exit",
                                  "Help", "About"};

    private Form scoresForm;
    private HighScores scores;
    private GameCanvas gameCanvas;
    private GameEngine game;
    private Form helpForm;
    private Form aboutForm;
    private Form nameEntryForm;
    private StringItem congratsItem;
    private TextField nameField;
    private ImageBank assets;

    private Command backCommand;
    private Command clearCommand;
    private Command storeCommand;
    private CommandListener commandListener;

    /**
     * This is the MIDlet's own flag, separate from GameEngine.isPaused().
     */
    private boolean paused = false;

    /**
     * getAppProperty returns null for a missing attribute, which concatenation then shows as
     * "null".
     */
    private final String version =
        getAppProperty("MIDlet-Version");

    /**
     * Built once at construction from application attributes.
     */
    private final String aboutText =
        getAppProperty("MIDlet-Name") + "\nversion " + this.version +
        "\nCopyright 2002 Example Studio Inc. All rights reserved. " +
        "Developed by " + getAppProperty("MIDlet-Vendor") + " " +
        getAppProperty("MIDlet-Info-URL") +
        "\nSoftware is provided \"AS IS\" without warranty of any kind. " +
        "In no event, shall we be liable for any claim, damages or other liability.";

    private final String helpText =
        "Use the navigation keys to move the spaceship. " +
        "Press \"Fire\" to shoot on the aliens. " +
        "Press \"0\" to pause the game. " +
        "For further assistance, please send us an email at support@games.example";

    // Full congratulations message is in format:
    // prefix,  score, suffix
    private final String scorePrefix =
        "Congratulations! You received ";
    private final String scoreSuffix =
        " points and entered the TOP FIVE!";

    /**
     * Default constructor.
     */
    public SpaceInvasion() {}


    /**
     * This method is called by the environment when starting the
     * application.
     */
    public void startApp() {
        // display is null only on the first call. startApp also runs on resume, and loading must
        // not repeat.
        if (this.display == null) {
            // Display the loading form.
            this.loadingForm = new Form("Loading");
            this.loadGauge =
                new Gauge("Please wait", false, GAUGE_MAX, loadProgress);
            this.loadingForm.append(this.loadGauge);
            this.display = Display.getDisplay(this);
            this.display.setCurrent(loadingForm);

            // Start a loading thread.
            (new LoaderThread(this)).start();
        }
    }


    /**
     * Starts the game.
     * @exception IOException if the sprites cannot be created.
     */
    public void startGame() throws IOException {
        // An unpaused engine already has a running loop thread, so starting another is skipped.
        if (!this.game.isPaused())
            return;
        // The menu listener stays detached while playing. pauseApp() and checkScore() restore it.
        this.menu.setCommandListener(null);
        this.game.startLoop();
        this.display.setCurrent(this.gameCanvas);
    }


    /**
     * This method is called by the environment (when another
     * application wants to use the CPU). This application saves state
     * and pauses.
     */
    public void pauseApp() {
        // Requires loading to have finished, because game and menu are created in createScreens().
        this.game.pauseGame();
        this.menu.setCommandListener(commandListener);
        // "Continue" is inserted only once, however often the app is paused.
        if (!this.menu.getString(0).equals("Continue")) {
            this.menu.insert(0, "Continue", null);
            this.menu.setSelectedIndex(0, true);
        }
        this.display.setCurrent(this.menu);
    }


    /**
     * This method will end the application.
     * 
     * This will contact the environment, asking it to end this
     * application.
     */
    public void exitApp() {
        notifyDestroyed();
        // After notifyDestroyed() the environment does not call destroyApp(), so it is called here
        // to stop the game loop.
        destroyApp(true);
    }


    /**
     * This method is called by the environment (prior to exiting the
     * application). This application will stop the game.
     * @param unconditional <B>false</B> if the application can refuse
     * to end; otherwise <B>true</B>.
     */
    public void destroyApp(boolean unconditional) {
        this.game.pauseGame();
    }


    /**
     * Updates the loading gauge. Should advance the loading progress.
     */
    public void advanceLoadProgress() {
        // Reads the gauge value first so that progress set elsewhere on the gauge is kept.
        this.loadProgress = this.loadGauge.getValue();
        this.loadProgress++;
        this.loadGauge.setValue(this.loadProgress);
    }


    /**
     * Shows the high scores (from the record store) on screen.
     */
    private void showHighScores() {
        int s;
        String scoreStr;
        this.scoresForm = new Form("High scores");
        this.scoresForm.addCommand(this.backCommand);
        this.scoresForm.addCommand(this.clearCommand);
        this.scoresForm.setCommandListener(commandListener);
        if (!this.scores.isEmpty()) {
            // The bound is the names array, and getScores() is indexed in step with it.
            for (int i = 0; i < this.scores.getNames().length; i++) {
                s = this.scores.getScores()[i];
                scoreStr = String.valueOf(s) + " - ";
                // Pads to four digits: 7 becomes "0007 - ", 42 becomes "0042 - ", and 1000 or more
                // is unpadded.
                if (s < 1000 && s >= 100)
                    scoreStr = "0" + scoreStr;
                if (s < 100 && s >= 10)
                    scoreStr = "00" + scoreStr;
                if (s < 10)
                    scoreStr = "000" + scoreStr;
                this.scoresForm.append(
                    new StringItem(null, scoreStr + this.scores.getNames()[i]));
            }
        } else
            this.scoresForm.append("No scores yet.");
        this.display.setCurrent(this.scoresForm);
    }


    /**
     * Shows an alert that stays on screen until the user dismisses it.
     * @param message String to show in the alert.
     * @param nextDisplayable Displayable to show after the alert.
     * @param isError <B>true</B> if the alert is an error alert;
     * <B>false</B> for information alerts.
     */
    public void showAlert(String message, Displayable nextDisplayable,
                          boolean isError) {
        Alert a = null;
        if (isError)
            a = new Alert("ERROR", message, null, AlertType.ERROR);
        else
            a = new Alert(null, message, null, AlertType.CONFIRMATION);

        // No timeout is -2 (until key or command clicked)
        a.setTimeout(Alert.FOREVER);
        // The next displayable is shown only after the user dismisses the alert.
        this.display.setCurrent(a, nextDisplayable);
    }


    /**
     * Is the game paused?
     * @return <B>true</B> if the game is paused; otherwise <B>false</B>.
     */
    public boolean getPaused() {
        return this.paused;
    }

    /**
     * Allows the <CODE>GameEngine</CODE> to indicate that the game
     * should pause/resume.
     * @param value <B>true</B> to pause; <B>false</B> to resume.
     */
    public void setPaused(boolean value) {
        this.paused = value;
    }


    /**
     * Checks if the just-achieved high score goes in the <I>TOP FIVE</I>.
     * High score is the one that the <CODE>GameEngine</CODE> just
     * detected in <CODE>GameEngine.gameOver()</CODE>.
     * <P>If the score is in the high scores, the user is given 
     * a <CODE>nameEntryForm</CODE> for putting a name to the high score.
     */
    public void checkScore() {

        // If already changed (for example, "Continue" was added).
        this.menu.setCommandListener(commandListener);

        // If this score is higher than the least current high score
        if (this.scores.getScores().length < 5 ||
            this.scores.getScore() > this.scores.getScores()[4]) {
            // We're in the top five
            this.congratsItem.setText(this.scorePrefix +
                                      this.scores.getScore() +
                                      this.scoreSuffix);
            this.display.setCurrent(this.nameEntryForm);
        } else
            showAlert("Your have scored " + this.scores.getScore() + " points!",
                      this.menu, false);
    }


    /**
     * LoaderThread class. Loads assets, sets up the GUI for the MIDlet.
     */
    static class LoaderThread extends Thread {
        final SpaceInvasion midlet;

        /**
         * Creates a LoaderThread for the MIDlet.
         * @param midlet SpaceInvasion. Midlet for which the loader thread is loading.
         */
        private LoaderThread(SpaceInvasion midlet) {
            this.midlet = midlet;
        }

        /**
         * Run method. Loads images/splash screen and sets up GUI.
         */
        public void run() {
            // Catches Exception only; Errors such as OutOfMemoryError are not caught here.
            try {
                // Load images.
                this.midlet.assets = ImageBank.getInstance(this.midlet.loadGauge);

                // Creates the rest of the GUI objects.
                createScreens();

                // Show the splash screen; it switches to the menu afterwards.
                new SplashScreen(this.midlet.display, this.midlet.menu, this.midlet.assets.getMiscImages()[0]);
            } catch (Exception e) {

                // Error during loading. Really bad. Can't continue.
                // Maybe the record store is corrupt - delete it.
                HighScores.deleteStore();

                // Some error (OutOfMemory?) - have to restart.
                Form errorForm = new Form("ERROR");
                errorForm.append("Unrecoverable error during initialization. Please try to run the game again. If the error persists, please contact us at support@games.example");
                errorForm.addCommand(new Command("Exit", Command.EXIT, 5));
                errorForm.setCommandListener(new CommandListener() {
                            public void commandAction(Command c, Displayable disp) {
                                midlet.exitApp();
                            }
                        });
                // The alert comes first, and the error form with its Exit command follows once the
                // alert is dismissed.
                this.midlet.showAlert(e.getMessage(), errorForm, true);
            }
        }

        /**
         * Creates objects which cannot be created before loading,
         * Comamnds, Forms, StringItems etc.
         * @exception IOException if the high scores cannot be read.
         * @exception RecordStoreException if there was a record store error
         * while trying to read high scores.
         */
        public void createScreens() throws IOException, RecordStoreException {
            this.midlet.scores = HighScores.getInstance();
            midlet.advanceLoadProgress();
            // The canvas must exist before the engine, because GameEngine registers itself on it.
            this.midlet.gameCanvas = new GameCanvas(this.midlet);

            // Creates the game engine, which draws on the game canvas.
            this.midlet.game = new GameEngine(this.midlet.gameCanvas);

            // Some commands
            this.midlet.commandListener = this.midlet.new CommandHandler();
            this.midlet.backCommand = new Command("BACK", Command.BACK, 1);
            this.midlet.clearCommand = new Command("CLEAR", Command.OK, 1);
            this.midlet.storeCommand = new Command("STORE", Command.OK, 1);
            this.midlet.advanceLoadProgress();

            // High score name entry form
            this.midlet.congratsItem = new StringItem(null, null);
            this.midlet.nameField =
                new TextField("Enter your name", null, 20, TextField.ANY);

            // Main menu.
            // CommandHandler also switches between menu/highscore/help displays.
            this.midlet.menu = new List("SpaceInvasion", List.IMPLICIT,
                                        this.midlet.menuItems, null);
            // The menu must exist before the splash screen is built, since the splash shows it
            // next.
            this.midlet.menu.setCommandListener(this.midlet.commandListener);

            // Help window
            this.midlet.helpForm = new Form("Help");
            this.midlet.helpForm.append(this.midlet.helpText);
            this.midlet.helpForm.addCommand(this.midlet.backCommand);
            this.midlet.helpForm.setCommandListener(this.midlet.commandListener);

            // About window
            this.midlet.aboutForm = new Form("About");
            this.midlet.aboutForm.append(this.midlet.aboutText);
            this.midlet.aboutForm.addCommand(this.midlet.backCommand);
            this.midlet.aboutForm.setCommandListener(this.midlet.commandListener);

            // Appears when the user has received a score big enough
            this.midlet.nameEntryForm = new Form("Well done!");
            this.midlet.nameEntryForm.addCommand(this.midlet.storeCommand);
            this.midlet.nameEntryForm.setCommandListener(this.midlet.commandListener);
            this.midlet.nameEntryForm.append(this.midlet.congratsItem);
            this.midlet.nameEntryForm.append(this.midlet.nameField);
        }
    }

    /**
     * CommandHandler handles commands from all of the screens of the
     * midlet. Basically contains a switch block that lets the user do stuff.
     * For the menu - start game/exit/high scores/help
     * For the high scores - clear scores
     */
    private class CommandHandler implements CommandListener {
        public void commandAction(Command c, Displayable displayable) {
            // Run the garbage collector. Helps when there is intensive allocation
            // and deallocation (for example in GameEngine.run()).
            System.gc();
            // Sent by the IMPLICIT menu when an entry is chosen.
            if (c == List.SELECT_COMMAND) {
                // Item selected in menu
                int selectedIndex = menu.getSelectedIndex();
                if (menu.getString(selectedIndex).equals("Continue")) {
                    // "Continue" is always at index 0 when present.
                    menu.delete(0);
                    menu.setCommandListener(null);
                    paused = false;
                    display.setCurrent(gameCanvas);
                } else if (menu.getString(selectedIndex).equals(menuItems[0])) {
                    // A new game drops any stale "Continue" entry first.
                    if (menu.getString(0).equals("Continue"))
                        menu.delete(0);
                    try {
                        // Pausing ends the old loop at its next check, before the new engine
                        // replaces it.
                        if (game != null)
                            game.pauseGame();
                        // Resets the game.
                        game = new GameEngine(gameCanvas);
                        // A fresh engine starts paused, so startGame() does start its loop.
                        startGame();
                    } catch (IOException e) {
                        // Error
                        showAlert(e.getMessage(),
                                  SpaceInvasion.this.menu, true);
                    } catch (RecordStoreException e) {
                        // Error
                        showAlert(e.getMessage(),
                                  SpaceInvasion.this.menu, true);
                    }
                } else if (menu.getString(selectedIndex).equals(menuItems[1])) {
                    // User wants the high scores
                    showHighScores();
                } else if (menu.getString(selectedIndex).equals(menuItems[2])) {
                    // User wants to exit
                    exitApp();
                } else if (menu.getString(selectedIndex).equals(menuItems[3])) {
                    // User wants help
                    display.setCurrent(helpForm);
                } else if (menu.getString(selectedIndex).equals(menuItems[4])) {
                    // User wants about
                    display.setCurrent(aboutForm);
                }
            } else if (c == backCommand) {
                // Back to the menu
                display.setCurrent(menu);
            } else if (c == clearCommand) {
                // Deletes the high score store
                HighScores.deleteStore();
                // The alert returns to the menu rather than to the now empty score list.
                showAlert("High scores have been cleared.", menu, false);
            } else if (c == storeCommand) {
                // Store the high score there.
                try {
                    // The score list is shown afterwards even if storing failed.
                    scores.addHighScore(nameField.getString());
                } catch (RecordStoreException e) {
                    // Error
                    showAlert(e.getMessage(), menu, true);
                } catch (IOException e) {
                    // Error
                    showAlert(e.getMessage(), menu, true);
                }

                // Show the high scores with this one inside
                showHighScores();
            }
        }
    }
}
