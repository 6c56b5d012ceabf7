/*
 * There is one stack for the whole program, and display must be set before anything is shown.
 * goBack never empties the stack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * A stack of what is shown: show pushes a screen, goBack pops back to the one below.
 */
public final class Navigator {
    static Display display;
    static final Vector stack = new Vector();

    static void show(Screen screen) {
        stack.addElement(screen);
        display.setCurrent(screen.displayable);
    }

    public static void goBack() {
        if (stack.size() > 1) stack.removeElementAt(stack.size()-1);
        display.setCurrent(((Screen)stack.lastElement()).displayable);
    }
}
