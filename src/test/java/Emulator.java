import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Runs SpaceInvasion in MicroEmulator's headless mode, with the descriptor
 * that the jar ships, and drives it as a player's keys and soft keys do.
 */
abstract class Emulator {

    static SpaceInvasion midlet;

    /** Starts the MIDlet (once per JVM) and waits until loading has shown the splash screen. */
    static void start() {
        // Must be set before MicroEmulator starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The jar's manifest serves as the descriptor, so the MIDlet reads the same properties the
        // jar gives it.
        org.microemu.app.Headless.main(new String[] {"--propertiesjad",
            "src/main/resources/META-INF/MANIFEST.MF", "--usesystemclassloader", "SpaceInvasion"});
        // Casting to SpaceInvasion works only because the system class loader gives test and
        // MIDlet the same class.
        midlet = (SpaceInvasion) MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> current() instanceof SplashScreen);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Picks an item of the menu on screen, as the select key does. */
    static void select(String item) {
        List menu = (List) current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
                // Goes through the MIDlet's own command listener, as the select key would.
                display().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        // fail throws, so a caller never goes on after a missing item.
        fail("no menu item " + item);
    }

    /** Gives the screen's command with this label, as its soft key does. */
    static void command(String label) {
        // Only commands of the screen now on show are found.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                return;
            }
        }
        fail("no command " + label);
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Gives the game a moment to act on the key before the next one.
        sleep(10);
    }

    /** What the game canvas shows now, one pixel an int, row after row. */
    static int[] screen(GameCanvas canvas) {
        return screen(canvas, canvas::paint);
    }

    /** What a canvas shows now, painted by its own paint method. */
    static int[] screen(Canvas canvas, Consumer<Graphics> paint) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // A mutable image of the canvas size lets the test read what paint draws.
        Image image = Image.createImage(w, h);
        paint.accept(image.getGraphics());
        int[] rgb = new int[w * h];
        // Scan length w, so pixel (x, y) is rgb[y * w + x].
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after ten seconds instead of hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Unchecked, so lambdas passed to waitUntil need not handle the interruption.
            throw new RuntimeException(e);
        }
    }
}
