// Plain stand-in for EA's cross-promotion ("More Games") screen, which is not available.
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MoreGamesMenu {
    private Object[] items;
    private boolean active;

    public void setItems(Object[] fonts) {
        items = fonts;
    }

    public void setData(byte[] d) {
    }

    public boolean isAvailable() {
        return true;
    }

    public void show(String context) {
        active = true;
    }

    public boolean isReady() {
        return active;
    }

    public void update() {
    }

    public void draw(Painter p) {
        Graphics g = p.graphics;
        int w = CharCodec.screenWidth;
        int h = CharCodec.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(items != null && items[0] != null ? (Font) ((Object[]) items[0])[0] : Font.getDefaultFont());
        g.setColor(0xffffff);
        g.drawString("More Games", w >> 1, h >> 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Back", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // Raw key bits: 0x40 right soft = back.
    public void handleKey(int keyBit) {
        if ((keyBit & 0x40) != 0) {
            active = false;
        }
    }

    public void openUrl(String url) throws Exception {
        if (GameMIDlet.midlet.platformRequest(url)) {
            com.ea.sdk.SDKMIDlet.c();
        }
    }
}
