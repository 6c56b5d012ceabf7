/*
 * Item implements it, and load sets each stored item's id.
 */
package unnamed;

/**
 * An object that the server knows by an id; -1 until one is given.
 */
public interface RemoteObject {
    int getRemoteId();
    void setRemoteId(int id);
}
