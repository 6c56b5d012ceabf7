/*
 * Receives the id that a Menu row was added with, when that row is chosen.
 */
package unnamed;

public interface MenuListener {
    void onMenuItem(Menu menu, int itemId);
}
