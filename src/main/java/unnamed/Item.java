/*
 * A keyed entry under a folder. Its menu, folder chooser and text box are static and shared by all
 * items. buildMenu refills the menu and makes this item the listener, so a choice always acts on
 * the item that built it last. Rename, delete and move change local state first and then queue a
 * ConnectionTask. A file send opens the named file and hands it to Bridge.sendFile.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * An entry of the list, under a folder. Like the folders, all items share one menu, one folder
 * menu and one text input.
 */
public final class Item extends TreeNode implements RemoteObject, MenuListener, CommandListener {
    private static Menu menu = new Menu();
    private static Menu folders = new Menu();
    private static TextInput textBox = new TextInput(null, 128);
    private static Command okCommand = textBox.addCommand("ok");

    private final Bridge bridge;
    private final String key;
    private String name;
    private FolderItem parent;
    private byte state;
    boolean awaitingAuthorization;
    /**
     * Stays -1 until load sets the id from the stored list.
     */
    private int remoteId = -1;
    /**
     * Filled by the DataItem constructor and walked by getPendingCount.
     */
    final Vector data = new Vector();

    public Item(Bridge bridge, FolderItem parent, String key) {
        this.bridge = bridge;
        this.parent = parent;
        this.key = key;
        name = key;
    }

    public final String getKey() { return key; }

    public final String getDisplayName() { return name; }

    final void setDisplayName(String name) { this.name = name; }

    public final FolderItem getParent() { return parent; }

    public final int getLevel() { return parent.getDepth(); }

    public final int getRemoteId() { return remoteId; }

    public final void setRemoteId(int id) { remoteId = id; }

    /** State 2: stored on the server; awaiting: stored awaiting authorization. */
    public final void setState(byte state, boolean awaiting) {
        this.state = state;
        awaitingAuthorization = awaiting;
    }

    public final boolean isSynced() { return state == 2; }

    /** How many of the item's data items are not done yet. */
    public final int getPendingCount() {
        int count = 0;
        for (int i = 0; i < data.size(); i++)
            if (!((DataItem)data.elementAt(i)).done) count++;
        return count;
    }

    public final Menu buildMenu() {
        menu.clear();
        menu.add("rename", 1);
        menu.add("delete", 2);
        menu.add("move", 3);
        menu.add("file", 4);
        menu.setListener(this);
        return menu;
    }

    public final void onMenuItem(Menu m, int itemId) {
        if (m == folders) {
            // move to the chosen folder
            FolderNode from = (FolderNode)parent;
            // itemId is the folder's index in connectedFolders when the chooser was built. parent
            // changes before the task runs, so the tree shows the move at once.
            parent = (FolderItem)bridge.connectedFolders.elementAt(itemId);
            bridge.runTask(new ConnectionTask(this, from, (FolderNode)parent), key);
            // Pops the chooser and the item menu together: a stack of tree, menu, folders becomes
            // just tree.
            menu.back();
            return;
        }
        switch (itemId) {
        case 1:
            showTextInput("rename", name);
            break;
        case 2:
            // The item is removed at once, so findItem stops finding it while the delete is still
            // queued.
            bridge.items.removeElement(this);
            bridge.runTask(new ConnectionTask(this, 2), key);
            Navigator.goBack();
            break;
        case 3:
            folders.clear();
            for (int i = 0; i < bridge.connectedFolders.size(); i++) {
                FolderItem f = (FolderItem)bridge.connectedFolders.elementAt(i);
                // The current folder is left out, but ids keep the full index so they still match
                // connectedFolders.
                if (f != parent) folders.add(f.getTitle(), i);
            }
            folders.setListener(this);
            folders.show();
            break;
        case 4:
            showTextInput("file", "file:///");
            break;
        }
    }

    private void showTextInput(String caption, String text) {
        textBox.setCaption(Lang.get(caption));
        textBox.setText(text);
        textBox.listener = this;
        textBox.show();
    }

    /**
     * Renames the item (menu entry 1) or sends the file that the text names (entry 4). Empty text
     * closes the input.
     */
    public void commandAction(Command c, Displayable d) {
        String text = textBox.getText();
        // getLastChoice is the id last chosen in the item menu: 1 means rename, and any other
        // value means the text is a file URL.
        if (text.length() > 0 && menu.getLastChoice() == 1) {
            name = text;
            bridge.runTask(new ConnectionTask(this, 3), key);
        } else if (text.length() > 0) try {
            FileConnection file = (FileConnection)Connector.open(text, Connector.READ);
            // The file's open input stream and its size, cast to int, go to FileEntry.
            bridge.sendFile(new FileEntry(bridge, this, file.getName(), text, file.openInputStream(), (int)file.fileSize()));
        } catch (Exception e) {
            LogPanel.logEntry(bridge, key, "file", e.toString());
            LogPanel.flushLog();
            // Returns without goBack, leaving on top whatever flushLog showed.
            return;
        }
        Navigator.goBack();
    }
}
