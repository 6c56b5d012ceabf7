/*
 * A folder in a bridge's item tree: it keeps child items picked from the bridge by parent identity
 * and derives a status, an icon and a "done/count" label from them. It also offers a menu to add,
 * rename, delete and act on folders. The menu, text input and option array are static and shared
 * by every folder. showTextInput points the input's listener at the calling folder, and
 * commandAction uses the menu's last choice to tell adding from renaming.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class FolderItem extends TreeNode implements MenuListener, CommandListener {
    private String title;
    private byte flags;
    private int depth;

    private String label = null;

    /**
     * Shared by all folders, so an array returned by buildOptions changes on the next call from
     * any folder.
     */
    private static Icon[] options = new Icon[1];
    public Bridge owner;

    private final Vector children = new Vector();

    private static Menu menu = new Menu();
    private static TextInput textBox = new TextInput(null, 32);
    private static Command goCommand = textBox.addCommand("g2");

    /**
     * Flags 3 set bits 1 and 2, so a new folder has status -3, offers rename and, when empty,
     * delete.
     */
    public FolderItem() { flags = 3; }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setFlags(int f) {
        flags = (byte)f;
    }

    public final boolean hasFlag(byte f) {
        return (flags & f) != 0;
    }

    /**
     * Flag 2 clear gives -2, flag 2 set with flag 1 clear gives -1, and both set gives -3.
     */
    public final int getStatus() {
        if (!hasFlag((byte)2))
            return -2;
        if (!hasFlag((byte)1))
            return -1;
        return -3;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final String getLabel() {
        return label;
    }

    public final Icon[] getOptions() { return null; }

    /**
     * An expanded folder never shows the icon; a collapsed one shows icon 3 when its children's
     * pending counts sum above 0.
     */
    public final Icon[] buildOptions() {
        options[0] = null;
        if (super.expanded)
            return options;
        // show an icon when the children report a non-zero total
        int total = 0;
        int count = children.size();
        for (int i=0; i < count; i++)
            total += ((Item)children.elementAt(i)).getPendingCount();
        if (total > 0)
            options[0] = DataItem.icons.getIcon(3);
        return options;
    }

    public final byte getKind() {
        return 1;
    }

    public final int getWeight() { return 0; }

    /**
     * Keeps only items whose parent is this exact object, in the owner's order.
     */
    public final void reloadChildren() {
        Vector items = owner.items;
        children.removeAllElements();
        for (int i=0, count = items.size(); i < count; i++) {
            Item item = (Item)items.elementAt(i);
            if (item.getParent() == this) children.addElement(item);
        }
    }

    public final Vector getChildren() { return children; }

    /**
     * When setting 136 is off the previous label is kept. Example: 2 synced of 5 children gives
     * "Title (2/5)", and no children give the bare title.
     */
    public final void updateLabel() {
        if (!Settings.isEnabled(136)) return;
        int count = children.size();
        int done = 0;
        for (int i = 0; i < count; i++)
            if (((Item)children.elementAt(i)).isSynced()) done++;
        label = title;
        if (count > 0)
            label += " ("+done+"/"+count+")";
    }

    public final Menu buildMenu() {
        // An inactive owner gives no menu. Ids 1 to 5 select the actions in onMenuItem; flag 4
        // adds ids 1 and 2, and flag 2 adds rename.
        if (!owner.isActive()) return null;
        menu.clear();
        if (hasFlag((byte)4)) {
            menu.addItem("b", 1, null, 1);
            menu.addItem("e2", 1, null, 2);
        }

        menu.addItem("a", 1, null, 3);

        if (hasFlag((byte)2))
            menu.addItem("42", 1, null, 4);

        // The entry that calls owner.deleteFolder is offered only for an empty folder with flag 1.
        if (children.size() == 0 && hasFlag((byte)1))
            menu.addItem("Z", 1, null, 5);

        // Index 1 is the second entry added.
        menu.setSelectedIndex(1);
        menu.setListener(this);
        return menu;
    }

    private void showTextInput(String title, String text) {
        textBox.setCaption(Lang.get(title)); textBox.setText(text); textBox.listener=this;
        textBox.show();
    }

    public final void onMenuItem(Menu cmd, int itemId) {
        FolderAction set;
        switch (itemId) {
        case 1:
            (set = new FolderAction(owner, (byte)1)).folder = this;
            set.screen.show();
            break;

        case 2:
            (set = new FolderAction(owner, (byte)0)).folder = this;
            set.screen.show();
            break;

        case 3:
            // add folder
            showTextInput("a", null);
            break;

        case 4:
            // rename folder
            showTextInput("42", title);
            break;

        case 5:
            // delete folder
            owner.deleteFolder(this);
            Navigator.goBack();
            break;

        default:
            break;
        }
    }

    public void commandAction(Command c, Displayable db) {
        if (c != goCommand) return;

        String msg = textBox.getText();
        // A name that already exists makes both add and rename do nothing and leaves the input
        // open.
        boolean duplicate = (null != owner.findFolder(msg));
        boolean same = title.equals(msg);

        // Empty input closes the screen with no change.
        if (0 == msg.length()) {
            Navigator.goBack();
            return;
        }
        switch (menu.getLastChoice()) {
        case 3:
            if (! duplicate) {
                owner.addFolder(owner.createFolder(msg));
                Navigator.goBack();
            }
            break;

        case 4:
            if (same) {
                Navigator.goBack();
                return;
            }

            if (! duplicate) {
                owner.renameFolder(this, msg);
                Navigator.goBack();
            }
            break;
        }
    }

    public final void clearChildren() {
        children.removeAllElements();
        owner = null;
    }

}
