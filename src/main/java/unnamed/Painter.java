/*
 * Wraps an LCDUI Graphics so every drawing call goes through one replaceable target. setGraphics
 * must be called first, because each draw method forwards straight to the stored Graphics. The
 * bitmap methods pass the image held in an ImageBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

	/**
	 * Stays null until setGraphics runs, so any earlier draw call throws NullPointerException.
	 */
	Graphics graphics;

	public final void setGraphics(Graphics value) {
		graphics = value;
	}

	public final void drawCircle(int x, int y) {
		// Draws the outline of an 18x18 circle whose bounding box has its top-left corner at x,y.
		// The arc runs a full 360 degrees from 0.
		graphics.drawArc(x, y, 18, 18, 0, 360);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void drawBitmapRegion(ImageBuffer buffer, int sprX, int sprY, int width, int height, int transform, int x, int y, int anchor) {
		// Copies the region sprX,sprY,width,height of the image and places it at x,y using the
		// given anchor, after applying the transform.
		graphics.drawRegion(
				buffer.image,
				sprX, sprY, width, height, transform, x, y, anchor);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawBitmap(ImageBuffer image, int x, int y, int anchor) {
		graphics.drawImage(
				image.image,
				x, y, anchor);
	}

	Painter() {
	}

}
