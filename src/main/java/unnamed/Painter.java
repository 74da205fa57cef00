package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

	Graphics graphics;

	public final void setGraphics(Object value) {
		graphics = (Graphics) value;
	}

	public final void drawDot(int x, int y) {
		graphics.drawArc(x, y, 18, 18, 0, 360);
	}

	public final void drawLine(int x, int y, int additionX, int additionY) {
		graphics.drawLine(x, y, additionX, additionY);
	}

	public final void drawRect(int additionX, int additionY, int width, int height) {
		graphics.drawRect(additionX, additionY, width, height);
	}

	public final void drawBitmapRegion(ImageBuffer buffer, int sprX, int sprY, int width, int height, int transform, int x, int y, int anchor) {
		graphics.drawRegion(
				((ImageBuffer) buffer).image,
				sprX, sprY, width, height, transform, x, y, anchor);
	}

	public final void fillRect(int startX, int y, int additionX, int additionY) {
		graphics.fillRect(startX, y, additionX, additionY);
	}

	public final void fillTriangle(int startX, int y, int width, int height, int sprX, int sprY) {
		graphics.fillTriangle(startX, y, width, height, sprX, sprY);
	}

	public final void setClip(int startX, int y, int additionX, int additionY) {
		graphics.setClip(startX, y, additionX, additionY);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawBitmap(ImageBuffer image, int x, int y, int anchor) {
		graphics.drawImage(
				((ImageBuffer) image).image,
				x, y, anchor);
	}

	Painter() {
	}

}
