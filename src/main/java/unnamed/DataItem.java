/*
 * Data attached to an item: constructing one appends it to the item's data, where getPendingCount
 * counts it until done is set true.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Data that belongs to an item; the item counts it as pending until it is done.
 */
public abstract class DataItem {
    /** Four 16x16 icons. The art is missing: a blank image stands in. */
    public static final Icon icons = new Icon(Image.createImage(64, 16));

    protected final Item parent;
    boolean done;

    public DataItem(long time, Bridge bridge, Item parent, int type) {
        this.parent = parent;
        parent.data.addElement(this);
    }
}
