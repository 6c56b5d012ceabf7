/*
 * A list screen with a parallel vector of ids: row i was added with ids[i], and a choice passes
 * that id to listener, not the row index. Shared menus are cleared and refilled before each use.
 * lastChoice stays set until the next choice, which Item reads to tell a rename from a file send.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of entries, each shown as Lang.get of its key. Choosing one records its id and calls the
 * listener with it; the back command goes back.
 */
public class Menu extends Screen implements CommandListener {
    static final Command BACK = new Command(Lang.get("back"), Command.BACK, 1);

    final List list;
    private final Vector ids = new Vector();
    MenuListener listener;
    private int lastChoice = -1;

    public Menu() {
        super(new List(null, List.IMPLICIT));
        list = (List)displayable;
        list.addCommand(BACK);
        list.setCommandListener(this);
    }

    public final void clear() {
        list.deleteAll();
        ids.removeAllElements();
    }

    /** Level 1 is the outermost; each level below it is indented. */
    public final void addItem(String key, int level, Icon icon, int id) {
        String text = Lang.get(key);
        // Adds two spaces for each level above 1, so level 2 gives "  text".
        for (int i = 1; i < level; i++) text = "  "+text;
        list.append(text, icon == null ? null : icon.image);
        ids.addElement(new Integer(id));
    }

    public final void add(String key, int id) {
        addItem(key, 1, null, id);
    }

    public final void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored, so a restored selection survives a shorter list.
        if (index >= 0 && index < list.size()) list.setSelectedIndex(index, true);
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public final int getLastChoice() {
        return lastChoice;
    }

    /**
     * Any command other than BACK counts as a choice of the selected row, so listener must be set
     * by then.
     */
    public void commandAction(Command c, Displayable d) {
        int index = list.getSelectedIndex();
        if (c == BACK) {
            back();
        } else if (index >= 0) {
            lastChoice = ((Integer)ids.elementAt(index)).intValue();
            listener.onMenuItem(this, lastChoice);
        }
    }
}
