/*
 * Wraps an LCDUI Image so callers draw into it through a Painter. setImage must be called before
 * any other method.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    Image image;

    public final void setImage(Image source) {
        this.image = source;
    }

    public final Painter getGraphics() {
        // Each call returns a new Painter over a new Graphics of the image.
        Painter painter = new Painter();
        painter.setGraphics(this.image.getGraphics());
        return painter;
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}
