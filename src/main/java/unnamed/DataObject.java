package unnamed;

/**
 * What folders and items share: each has a menu of its own.
 */
public interface DataObject {
    Menu buildMenu();
}
