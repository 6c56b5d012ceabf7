/*
 * Wraps a strip of square icons; getIcon cuts out one square, so index 2 of a 64x16 strip is the
 * square at x 32 to 47.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Icon {
    final Image image;

    Icon(Image image) {
        this.image = image;
    }

    public final Icon getIcon(int index) {
        int size = image.getHeight();
        return new Icon(Image.createImage(image, index*size, 0, size, size, 0));
    }
}
