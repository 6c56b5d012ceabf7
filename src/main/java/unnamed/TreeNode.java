package unnamed;

/**
 * Base of tree rows whose expanded flag the tree's toggle command flips.
 */
public abstract class TreeNode implements DataObject {
    protected boolean expanded;
}
