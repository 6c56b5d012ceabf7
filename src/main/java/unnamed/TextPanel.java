/*
 * A log-style list where one row may hold several lines. beginUpdate empties the buffer,
 * appendText and endLine add to it, and endUpdate appends the buffer as one row in the chosen font
 * size. Appending a, ending the line, then b and ending the line gives the single row "a\nb\n".
 * The menu command opens the attached menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

/**
 * Lines of text; what is appended between beginUpdate and endUpdate becomes one line. A command
 * opens the menu; back and select on the panel call the menu's listener with backId and selectId.
 */
public class TextPanel extends Screen implements CommandListener {
    private static final Command MENU = new Command(Lang.get("menu"), Command.SCREEN, 1);

    private final List list;
    private final StringBuffer line = new StringBuffer();
    private int fontSize = Font.SIZE_MEDIUM;
    private Menu menu;
    private int backId;
    private int selectId;

    public TextPanel(String title) {
        super(new List(title, List.IMPLICIT));
        list = (List)displayable;
    }

    /** A font size, e.g. 8 for Font.SIZE_SMALL. */
    public final void setStyle(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Commands reach this panel only after setMenu, which installs the listener; menu's listener
     * must exist before back or select is pressed.
     */
    public final void setMenu(Menu menu, int backId, int selectId) {
        this.menu = menu;
        this.backId = backId;
        this.selectId = selectId;
        list.addCommand(MENU);
        list.addCommand(Menu.BACK);
        list.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Back sends backId and any other command sends selectId, both to the listener of the same
        // menu.
        if (c == MENU)
            menu.show();
        else
            menu.listener.onMenuItem(menu, c == Menu.BACK ? backId : selectId);
    }

    public final void beginUpdate() {
        line.setLength(0);
    }

    public final void appendText(String text, byte style, int x, int entry) {
        line.append(text);
    }

    public final void endLine(int entry) {
        line.append('\n');
    }

    public final void endUpdate() {
        int index = list.append(line.toString(), null);
        list.setFont(index, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize));
    }

    public final int getLastLine() {
        return list.size()-1;
    }

    public final void scrollTo(int line) {
        if (line >= 0) list.setSelectedIndex(line, true);
    }

    public final void scroll(boolean down) {
        // Moves the selection one row, clamped to the first and last rows. With rows 0 to 4 and
        // row 4 selected, down stays at 4; with no selection (-1), down goes to row 0.
        scrollTo(Math.max(0, Math.min(getLastLine(), getSelectedLine()+(down ? 1 : -1))));
    }

    public final int getSelectedLine() {
        return list.getSelectedIndex();
    }

    public final void clearText() {
        list.deleteAll();
    }
}
