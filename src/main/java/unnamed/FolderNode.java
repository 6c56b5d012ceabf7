/*
 * The folder type that the bridge creates, stores and casts to; all its behaviour comes from
 * FolderItem.
 */
package unnamed;

public final class FolderNode extends FolderItem {
}
