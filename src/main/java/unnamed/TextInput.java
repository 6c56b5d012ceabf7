/*
 * A text-box screen whose commands all go to listener, which must be set before any command is
 * pressed. FolderAction and Item set themselves as that listener. getText returns what was typed,
 * and setText replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInput extends Screen implements CommandListener {
    public CommandListener listener;
    private final TextBox box;

    public TextInput(String caption, int maxSize) {
        // maxSize caps how many characters the box accepts, and TextField.ANY allows any text.
        super(new TextBox(caption, null, maxSize, TextField.ANY));
        box = (TextBox)displayable;
        box.setCommandListener(this);
    }

    public final Command addCommand(String key) {
        Command c = new Command(Lang.get(key), Command.OK, 1);
        box.addCommand(c);
        return c;
    }

    public final void setCaption(String caption) {
        box.setTitle(caption);
    }

    /** Null empties the box, which the emulator's TextBox does not take. */
    public final void setText(String text) {
        box.setString(text == null ? "" : text);
    }

    public final String getText() {
        return box.getString();
    }

    public void commandAction(Command c, Displayable d) {
        listener.commandAction(c, d);
    }
}
