/*
 * Ties the MIDlet lifecycle to one GameCanvas. The first startApp creates, shows and starts it;
 * later calls show it again and post a resume. pauseApp, destroyApp and exitGame forward to pause,
 * stop and exit.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

public final class GameMIDlet extends SDKMIDlet {
    static GameMIDlet midlet;
    private GameCanvas canvas;

    public GameMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            Display.getDisplay(this).setCurrent(canvas = new GameCanvas(this));
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resume();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    // The loop thread releases the game (saves settings) before this returns.
    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    protected void exitGame() {
        canvas.exit();
    }
}
