/*
 * Connects the device's MIDlet lifecycle to the game screens. The constructor stores the MIDlet
 * statically so other screens can reach its Display and exit. startApp applies an optional server
 * address, then shows the splash screen until startGame has created the GameCanvas; after that,
 * resuming returns to the same game. pauseApp passes the pause on only once a game exists.
 */
package ball;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    /**
     * Set by the constructor and cleared by exit; getDisplay, startGame and exit all dereference
     * it.
     */
    static CatMID instance;
    static GameCanvas game = null;

    public CatMID() {
        instance = this;
    }

    public void startApp() {
        // The descriptor may point the online ranking and recommendations at another server.
        String address = getAppProperty("Server-Address");
        if (address != null) {
            KeyConfigCanvas.serverAddress = address;
        }
        if (game == null) {
            Display.getDisplay(this).setCurrent(new SplashCanvas());
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    static void startGame() {
        game = new GameCanvas();
        Display.getDisplay(instance).setCurrent(game);
    }

    public void pauseApp() {
        if (game != null) {
            game.pauseGame();
        }
    }

    public void destroyApp(boolean flag) {}

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
