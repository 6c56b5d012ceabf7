/*
 * A single text panel, created at class load, that collects log entries from bridges. Each entry
 * stores its message and source bridge in parallel vectors and appends numbered, styled text. Its
 * menu scrolls, clears, closes, or opens the menu of the object named by the selected entry.
 */
package unnamed;

import java.util.Vector;

public final class LogPanel extends TextPanel implements MenuListener {

    private static LogPanel INSTANCE = new LogPanel();

    private LogPanel() {
        super(Lang.get("j5"));
        setStyle(8);
        Menu menu = new Menu();
        menu.add("d3", 3);
        menu.add("K", 0);
        menu.add("L", 1);
        menu.add("z", 2);
        menu.add("p", 4);
        menu.setListener(this);
        menu.setSelectedIndex(0);
        setMenu(menu , 4, 3);
    }

    public static void flushLog() {
        INSTANCE.scrollTo(INSTANCE.getLastLine());
        INSTANCE.show();
    }

    private Vector messages = new Vector();
    private Vector sources = new Vector();
    /**
     * Running entry number, shown in brackets and passed with each text run. Clearing the log does
     * not reset it.
     */
    private int entryCount;

    private synchronized void appendLogEntry(Bridge bridge, String msg, String textKey, String stack) {
        messages.addElement(msg);
        sources.addElement(bridge);

        // When the message names an item of the bridge, that item's display name replaces the raw
        // message.
        Item item = bridge.findItem(msg);
        String entry = Lang.get(textKey);
        int color = entryCount++;

        String date = DataBuffer.formatDate(false);
        beginUpdate();
        appendText("["+color+"]: ", (byte)23, 0, color);
        if (item == null) {
            // no object, show message only
            appendText(msg+" ("+date+")\n", (byte)25, 0, color);
        } else {
            // show object's title
            appendText(item.getDisplayName()+" ("+date+")\n", (byte)26, 0, color);
        }
        appendText(entry, (byte)24, 0, color);
        if (null!=stack) {
            endLine(color);
            appendText(stack, (byte)27, 0, color);
        }
        endLine(color);
        endUpdate();
    }

    public static void logEntry(Bridge bridge, String msg, String textKey, String stack) {
        INSTANCE.appendLogEntry(bridge, msg, textKey, stack);
    }
    public static void logMessage(Bridge bridge, String msg, String textKey) {
        INSTANCE.appendLogEntry(bridge, msg, textKey, null);
    }

    public final void onMenuItem(Menu menu, int itemId) {
        switch (itemId) {
        case 0:
        case 1:
            scroll(itemId == 1);
            break;
       // Case 2 breaks out of the switch and reaches menu.back, as cases 0 and 1 do.
       case 2:
            // lock the same monitor as appendLogEntry
            synchronized (INSTANCE) {
                messages.removeAllElements();
                sources.removeAllElements();
                clearText();
                break;
            }
        case 3:
            // open the menu of the source object
            try {
                // The selected line number indexes both vectors. Any failure, such as no entry
                // there or no object found, is ignored and menu.back is skipped.
                String s = (String)messages.elementAt(getSelectedLine());
                DataObject object = ((Bridge)sources.elementAt(getSelectedLine())).findObject(s, s);
                object.buildMenu().show();
                return;
            } catch (Exception e) { return; }

        case 4:
            back();
            return;
        }
        menu.back();
    }

}
