/*
 * Builds the single Bridge on the first start; because startApp runs again after a pause, the null
 * check keeps one bridge and one connection.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the tree and connects to the server that the system property server names
 * (socket://HOST:PORT).
 */
public final class ListMIDlet extends MIDlet {
    Bridge bridge;

    protected void startApp() {
        if (bridge != null) return;
        // This is set before the tree is shown, since Navigator.show uses it.
        Navigator.display = Display.getDisplay(this);
        bridge = new Bridge();
        bridge.tree.show();
        bridge.start(System.getProperty("server"));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
