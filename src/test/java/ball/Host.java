package ball;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator's Headless host inside the test JVM and drives it the way
 * the host's window does: buttons of the device profile pressed and released, characters typed.
 */
final class Host {

    /** Starts the MIDlet with a descriptor that points it at the server address given. */
    static void start(String serverAddress) throws IOException {
        File jad = File.createTempFile("ball", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("Server-Address: " + serverAddress + "\n").getBytes("UTF-8"));
        // --usesystemclassloader makes the MIDlet's classes the ones the tests see, so their
        // statics, such as CatMID.game, are shared.
        Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml",
                "--propertiesjad", jad.getPath(), "ball.CatMID" });
        // Start returns only once the game screen is current.
        waitFor("the game screen", () -> current() instanceof GameCanvas);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** The button named so, or else the one that types the character c. */
    private static J2SEButton button(String name, char c) {
        Enumeration e = DeviceFactory.getDevice().getButtons().elements();
        while (e.hasMoreElements()) {
            J2SEButton b = (J2SEButton) e.nextElement();
            // && binds before ||. A '\0' character matches by name only.
            if (b.getName().equals(name) || c != '\0' && b.isChar(c, input().getInputMode())) {
                return b;
            }
        }
        // Fails the test rather than pressing nothing.
        throw new AssertionError("no button for " + name);
    }

    /** Presses and releases the buttons named, then waits until the MIDlet has taken them. */
    static void press(String... names) {
        for (String name : names) {
            push(name);
            sync();
        }
    }

    /** Presses and releases the button named. */
    static void push(String name) {
        J2SEButton b = button(name, '\0');
        input().buttonPressed(b, '\0');
        input().buttonReleased(b, '\0');
    }

    /** Types into the focused text field as the window does for keyboard characters. */
    static void type(String text) {
        for (char c : text.toCharArray()) {
            J2SEButton b = button(String.valueOf(c), c);
            input().buttonPressed(b, c);
            input().buttonReleased(b, c);
        }
        sync();
    }

    /** Waits until the events queued so far have run, and those they queued in turn. */
    static void sync() {
        // Each callSerially runs after the events queued before it. Three rounds catch events
        // queued up to three deep.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(done::countDown);
            try {
                // Fails rather than hangs when the display thread is stuck.
                Assert.assertTrue("events stuck", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        // Polls every 20 ms for up to 20 s. The timeout AssertionError is an Error, so it passes
        // through the catch as it is.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the program, read as the screen would show it. */
    static Object get(Object target, String name) {
        try {
            // Only fields declared on the target's own class, not inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GameView board() {
        return (GameView) get(CatMID.game, "board");
    }

    static byte state() {
        return ((GameLoop) get(CatMID.game, "gameLoop")).getState();
    }

    /** Opens the popup menu with the left soft key and moves to the item labelled so. */
    static void menu(String item) {
        press("SOFT1");
        MenuList menu = (MenuList) get(CatMID.game, "menu");
        String[] items = (String[]) get(menu, "items");
        // Stops at the item or fails once the menu closes or after as many presses as there are
        // items.
        for (int i = 0; !items[(Integer) get(menu, "selectedIndex")].equals(item); i++) {
            Assert.assertTrue("no menu item " + item, menu.isOpen() && i < items.length);
            press("↓");
        }
    }

    /** The cross falling now, once it has flown in; null when the round has ended. */
    static BallAnimation falling() {
        // Waits for the cross to finish flying in, or for the round to stop, in which case
        // lastSprite is returned as it stands.
        waitFor("a falling cross", () -> state() != GameLoop.STATE_RUNNING
                || get(board(), "lastSprite") != null && !((BallAnimation) get(board(), "lastSprite")).isAnimating());
        return (BallAnimation) get(board(), "lastSprite");
    }

    /**
     * Plays a round from the game screen: the first cross is one colour and dropped, five balls
     * that clear for 4 points; the others are dropped as they come until the well is full.
     */
    static void playRound() {
        press("SOFT2");
        BallAnimation first = falling();
        for (byte[] row : first.getGrid()) {
            // A one-colour cross of five clears for 4 points, so every round scores.
            java.util.Arrays.fill(row, (byte) 0);
        }
        while (state() == GameLoop.STATE_RUNNING) {
            // Drops each new cross until the round ends.
            press("↓");
            sleep(30);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
