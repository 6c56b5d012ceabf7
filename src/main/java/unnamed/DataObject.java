/*
 * Anything shown as a tree row; selecting the row shows the menu that buildMenu returns, or
 * nothing when it is null.
 */
package unnamed;

public interface DataObject {
    Menu buildMenu();
}
