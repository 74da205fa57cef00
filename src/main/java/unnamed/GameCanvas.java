/*
 * Runs the game on its own thread. Key presses and show/hide notifications are packed into ints
 * and queued in a small ring buffer; each pass the loop thread drains that queue into GameHost,
 * then updates and renders into a persistent off-screen image unless paused. paint only copies
 * that image onto the screen. start must come before any frame. Either stop or exit clears
 * running, after which the loop releases the host, and only the exit path then calls
 * notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private final MIDlet midlet;
    final GameHost host;
    // The game draws incrementally: one persistent off-screen image, never cleared.
    final Image buffer;
    final Painter painter = new Painter();
    // Input and lifecycle events, (type << 24) | key bit; type 1 press, 2 release, 3 pause, 4 resume.
    private final int[] events = new int[64];
    private int head;
    private int tail;
    private Thread thread;
    /**
     * Volatile because stop and exit can be called from other threads while the loop thread reads
     * it.
     */
    private volatile boolean running;
    private boolean paused;
    private boolean exit;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        host = new GameHost(this);
        buffer = Image.createImage(CharCodec.screenWidth, CharCodec.screenHeight);
        painter.setGraphics(buffer.getGraphics());
    }

    public void start() {
        running = true;
        (thread = new Thread(this)).start();
    }

    // Ends the loop; the loop thread releases the game. Waits unless called on the loop thread.
    public void stop() {
        running = false;
        if (thread != null && Thread.currentThread() != thread) {
            try {
                // Waits at most 3 seconds; if the loop is still running, stop returns anyway.
                thread.join(3000);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    // From the game thread (SDKMIDlet.c()): stop after this frame, release, then notifyDestroyed().
    void exit() {
        exit = true;
        running = false;
    }

    public void pause() {
        post(3 << 24);
    }

    public void resume() {
        post(4 << 24);
    }

    public void run() {
        host.initialize();
        while (running) {
            // next returns 0 for an empty queue, which cannot clash with a real event because
            // every posted type is nonzero in the high byte.
            for (int e; (e = next()) != 0; ) {
                long now = System.currentTimeMillis();
                switch (e >>> 24) {
                    case 1:
                        host.keyPressed(e & 0xffffff, now);
                        break;
                    case 2:
                        host.keyReleased(e & 0xffffff, now);
                        break;
                    case 3:
                        paused = true;
                        host.pause();
                        break;
                    case 4:
                        paused = false;
                        host.resume();
                }
            }
            // While paused, no frames are drawn, but the queue is still drained every 100 ms so a
            // resume event is seen.
            if (paused) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ;
                }
            } else {
                frame(System.currentTimeMillis());
                repaint();
                // Blocks until the pending paint has run, so the next frame does not draw into the
                // buffer while it is being copied.
                serviceRepaints();
            }
        }
        host.release();
        if (exit) {
            midlet.notifyDestroyed();
        }
    }

    // One frame: update, then render into the persistent image (render sleeps 50 ms itself).
    void frame(long now) {
        host.update(now);
        // The clip is reset to the whole image each frame, so a narrower clip left by the last
        // render does not carry over.
        painter.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        host.render(painter);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres the image, e.g. a 240-wide screen with a 176-wide buffer gives x = (240 - 176)
        // >> 1 = 32, with black borders around it.
        g.drawImage(buffer, (getWidth() - buffer.getWidth()) >> 1, (getHeight() - buffer.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
    }

    private synchronized void post(int event) {
        // Full when advancing tail would reach head, e.g. head 0 and tail 63 gives 64 % 64 = 0, so
        // the event is dropped.
        if ((tail + 1) % events.length != head) {
            events[tail] = event;
            tail = (tail + 1) % events.length;
        }
    }

    private synchronized int next() {
        if (head == tail) {
            return 0;
        }
        int e = events[head];
        head = (head + 1) % events.length;
        return e;
    }

    // Key bits: 0 up, 1 down, 2 left, 3 right, 4 fire, 5/6 soft keys, 7..16 digits, 17 '*', 18 '#', 23 clear.
    private int keyBit(int code) {
        if (code >= '0' && code <= '9') {
            // Addition binds tighter than the shift, so '3' gives 1 << 10.
            return 1 << 7 + code - '0';
        }
        switch (code) {
            case '*':
                return 1 << 17;
            case '#':
                return 1 << 18;
            // These raw codes are matched before game actions, so they never map to a direction or
            // fire.
            case -6:
                return 1 << 5;
            case -7:
                return 1 << 6;
            case -8:
            case 8:
                return 1 << 23;
        }
        // getGameAction may throw for codes it does not know; such keys then fall through to 0.
        // The returned values 1, 2, 4, 8, 16 are bits 0 to 4.
        try {
            switch (getGameAction(code)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (Exception e) {
            ;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        // Keys that map to no bit are never queued.
        if (bit != 0) {
            post(1 << 24 | bit);
        }
    }

    protected void keyReleased(int code) {
        int bit = keyBit(code);
        if (bit != 0) {
            post(2 << 24 | bit);
        }
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        resume();
    }
}
