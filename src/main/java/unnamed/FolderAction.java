/*
 * Handles the ok command of a key-entry screen. A non-empty key becomes a new Item in folder, is
 * added to the bridge's items and is queued as a ConnectionTask. The screen closes either way.
 * folder must be set before the command arrives.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Adds an item to folder: screen asks for its key. Byte 1 asks for authorization at once (mode
 * 5), byte 0 adds it plainly (mode 1).
 */
public final class FolderAction implements CommandListener {
    private final Bridge bridge;
    private final byte authorize;
    public FolderItem folder;
    public final TextInput screen = new TextInput(Lang.get("key"), 32);

    public FolderAction(Bridge bridge, byte authorize) {
        this.bridge = bridge;
        this.authorize = authorize;
        screen.addCommand("ok");
        screen.listener = this;
    }

    public void commandAction(Command c, Displayable d) {
        String key = screen.getText();
        if (key.length() > 0) {
            Item item = new Item(bridge, folder, key);
            bridge.items.addElement(item);
            // The task is queued under the key, so log lines about it name the key.
            bridge.runTask(new ConnectionTask(item, authorize == 1 ? 5 : 1), key);
        }
        Navigator.goBack();
    }
}
