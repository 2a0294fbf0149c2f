import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays some text at startup, or some logo (depending on the constructor used).
 */
public class SplashScreen extends Canvas {
    /**
     * Cancelled in dismiss(). A cancelled Timer accepts no new tasks.
     */
    private Timer timer = new Timer();

    private Image logo;
    private int  width;
    private int  height;

    private int  centerX;
    private int  centerY;
    private int  logoTop;
    private int  logoBottom;

    private Font titleFont;
    private Font versionFont;

    private Display   display;
    private Displayable nextScreen;

    private String title;
    private String version;

    private boolean showText = false;

    /**
      * Creates a logo screen that displays the logo, and some text after it (ver. x.y).
     * Disposes the logo screen after it, and shows the next displayable afterward.
     * @param display Display the next screen should be shown on, and the timer
     * is assosciated with;.
     * @param next Displayable that is shown after the splash screen (logo).
     * @param logo Image to show in the splash screen.
     * @param title String to show at the top of the image (for example "SpaceInvasion").
     * @param version String to show below the title ("ver. x.y"),.
     */
    public SplashScreen(Display display, Displayable next, Image logo,
                        String title, String version) {

        // Getting data
        this.title = title;
        this.version = version;
        this.showText = true;
        this.display = display;
        this.nextScreen = next;

        this.logo = logo;
        width = getWidth();
        height = getHeight();
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                 Font.SIZE_LARGE);
        versionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                   Font.SIZE_MEDIUM);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Title and version are placed 25 and 50 pixels below the logo's centred top edge.
        logoTop = centerY - logo.getHeight() / 2;
        logoBottom = centerY + logo.getHeight() / 2;

        // The splash makes itself current, so callers need not keep a reference. The pending task
        // keeps it reachable.
        display.setCurrent(this);
    }

    /**
     * Creates a logo screen that just displays the logo.
     * <P>It is dismissed after 3.5 seconds, or earlier when the user
     * presses a key or taps the screen.
     * @param display Display the next screen should be shown on, and the timer
     * is assosciated with;.
     * @param next Displayable that is shown after the splash screen (logo).
     * @param logo Image to show in the splash screen.
     */
    public SplashScreen(Display display, Displayable next, Image logo) {

        // Getting data
        this.display = display;
        this.nextScreen = next;
        this.logo = logo;
        width = getWidth();
        height = getHeight();
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        logoTop = centerY - logo.getHeight() / 2;
        logoBottom = centerY + logo.getHeight() / 2;

        // Same as the text constructor, minus fonts and text, since showText stays false.
        display.setCurrent(this);
    }

    /**
     * Called when the screen appears.
     */
    protected void showNotify() {
        // A Time-out thread for the logo
        timer.schedule(new DismissTask(this), 3500);
    }


    /**
     * Removes the logo.
     * @param keyCode int the key the user pressed.
     */
    protected void keyPressed(int keyCode) {
        dismiss();
    }


    /**
     * Called when the user presses the screen.
     * Dismisses the Logo screen.
     * @param x X position of "tap".
     * @param y Y position of "tap".
     */
    protected void pointerPressed(int x, int y) {
        dismiss();
    }


    /**
     * Paints the graphics by drawing the logo in the top left corner
     * and centering some text.
     * @param g Graphics object.
     */
    protected void paint(Graphics g) {
        // Draw the background - white
        g.setColor(0xff, 0xff, 0xff);
        // The white fill covers the whole canvas before the logo is drawn over it.
        g.fillRect(0, 0, width, height);
        // Paints the image
        g.drawImage(logo, 0, 0,
                    Graphics.LEFT | Graphics.TOP);

        // Writes the title and the version number
        if (this.showText) {
            g.setColor(0x00, 0x00, 0x00);
            g.setFont(titleFont);
            g.drawString(title, centerX, logoTop + 25,
                         Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x00, 0x00, 0x00);
            g.setFont(versionFont);
            g.drawString("ver " + version, centerX, logoTop + 50,
                         Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Cancels the timer and shows the next screen.
     */
    private void dismiss() {
        // Cancelling first stops a pending DismissTask from switching screens a second time after
        // a key press.
        timer.cancel();
        display.setCurrent(nextScreen);
    }


    /**
     * An automatic dismiss timer task for SplashScreen
     */
    private static class DismissTask extends TimerTask {
        /**
         * A static nested class, so it holds the splash through an explicit field.
         */
        private final SplashScreen splash;

        private DismissTask(SplashScreen splash) {
            this.splash = splash;
        }

        /**
         * Runs on the timer's thread, not the UI thread.
         */
        public void run() {
            splash.dismiss();
        }
    }
}
