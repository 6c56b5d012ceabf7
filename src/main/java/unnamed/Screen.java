/*
 * Wraps one Displayable so it can be pushed onto the Navigator stack.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public abstract class Screen {
    final Displayable displayable;

    Screen(Displayable displayable) {
        this.displayable = displayable;
    }

    public void show() {
        Navigator.show(this);
    }

    /** Goes back to what was shown before this screen. */
    public void back() {
        // Truncating leaves this screen on top for goBack to pop. If the screen is not on the
        // stack, only the top is popped.
        int index = Navigator.stack.indexOf(this);
        if (index >= 0) Navigator.stack.setSize(index+1);
        Navigator.goBack();
    }
}
