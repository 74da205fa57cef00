package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Headless game driver for tests. MicroEmulator's J2SE device is set up without a window (as
 * org.microemu.app.Headless does), RecordStore goes to a folder the test owns, and GameHost is
 * driven as GameCanvas drives it: initialize(), then per frame keys + update(now) + render into
 * the canvas's persistent 176x220 image. A "restart" = a new GameHarness over the same folder.
 */
public class GameHarness {
    /**
     * Key bits. digit() fills 1<<7..1<<16 between SOFT_RIGHT and STAR, so the bits never overlap.
     */
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SOFT_LEFT = 32, SOFT_RIGHT = 64,
            STAR = 1 << 17, POUND = 1 << 18, CLEAR = 1 << 23;

    private static Common emulator;

    public final File store;
    public final GameCanvas canvas;
    public final GameHost host;
    public final Image image;
    /**
     * Fake clock. It starts at wall time and moves frameMillis (50 ms) per frame.
     */
    public long now = System.currentTimeMillis();
    public long frameMillis = 50;
    public int frames;

    /** Digit key bit (0..9). */
    public static int digit(int d) {
        // digit(0) = 128, digit(9) = 65536.
        return 1 << (7 + d);
    }

    /** A fresh empty record-store folder. */
    public static File newStore() throws Exception {
        // createTempFile only reserves a unique name. The file is deleted and remade as a folder.
        // deleteOnExit removes it only if it is empty by then.
        File dir = File.createTempFile("rms", "");
        dir.delete();
        dir.mkdirs();
        dir.deleteOnExit();
        return dir;
    }

    /** New game over a fresh store; initialize() is called. */
    public GameHarness() throws Exception {
        this(newStore());
    }

    /** New game (GameCanvas + GameHost as the MIDlet makes them) over the given store; initialize() is called. */
    public GameHarness(final File store) throws Exception {
        this.store = store;
        // The emulator and record store must exist before GameCanvas is built.
        midlet(store);
        canvas = new GameCanvas(GameMIDlet.midlet);
        // The MIDlet's private canvas field is pointed at this canvas, so each new harness
        // replaces the previous one.
        Field f = GameMIDlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        f.set(GameMIDlet.midlet, canvas);
        host = canvas.host;
        image = canvas.buffer;
        host.initialize();
    }

    /** The headless emulator's GameMIDlet (made once, in its MIDletContext, not started); RecordStore goes to the given folder. */
    public static GameMIDlet midlet(final File store) {
        setUp();
        // Overriding the suite folder sends records to the given folder. The manager is
        // reinstalled for every harness, replacing the "--rms memory" set in setUp.
        FileRecordStoreManager rms = new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return store;
            }
        };
        rms.init(emulator);
        emulator.setRecordStoreManager(rms);
        return GameMIDlet.midlet;
    }

    /**
     * Runs once per JVM. Later harnesses share this emulator and its GameMIDlet.
     */
    private static synchronized void setUp() {
        if (emulator != null) {
            return;
        }
        // Must be set before any AWT class loads, or it has no effect.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            // Platform requests such as links are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        loadManifest();
        ArrayList<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The MIDlet context is bound to the calling thread before GameMIDlet is constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        new GameMIDlet();
    }

    /** The MIDlet's app properties (getAppProperty) come from our manifest, as the jar gives them on a phone. */
    private static void loadManifest() {
        try {
            org.microemu.util.JadProperties props = new org.microemu.util.JadProperties();
            // The path is relative to the working directory, so tests must run from the project
            // root.
            props.read(new java.io.FileInputStream("src/main/resources/META-INF/MANIFEST.MF"));
            Field f = Common.class.getDeclaredField("manifest");
            f.setAccessible(true);
            f.set(emulator, props);
        } catch (Exception e) {
            // Wrapped unchecked because setUp declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    /** Runs n frames: update(now) then render into the persistent image, as GameCanvas does. */
    public void step(int n) {
        for (int i = 0; i < n; i++) {
            // The clock moves before the frame, so each update sees a new time.
            now += frameMillis;
            long t = System.currentTimeMillis();
            canvas.frame(now);
            t = System.currentTimeMillis() - t;
            // Wall time is added only past 1000 ms: a 1500 ms sleep advances the clock 1550.
            // Ordinary frames advance exactly frameMillis.
            now += t > 1000 ? t : 0; // a long sleep inside update (the last logo) passes on the phone's clock too
            frames++;
        }
    }

    /** A tap: press and release within one frame, then that frame runs. */
    public void press(int keyBit) {
        // Down and up share one timestamp before the frame runs, so the game must latch the press
        // to see it.
        host.keyPressed(keyBit, now);
        host.keyReleased(keyBit, now);
        step(1);
    }

    /** Key goes down (stays held until release); no frame runs. */
    public void hold(int keyBit) {
        host.keyPressed(keyBit, now);
    }

    /** Key goes up; no frame runs. */
    public void release(int keyBit) {
        host.keyReleased(keyBit, now);
    }

    /** Runs frames until GameEngine's state is the given one; false if maxFrames pass first. */
    public boolean stepUntilState(int state, int maxFrames) throws Exception {
        // Checked before each step, so no frame runs if the state already matches.
        for (int i = 0; i < maxFrames && state() != state; i++) {
            step(1);
        }
        return state() == state;
    }

    /** From the start: answers the first-start menu with Select and waits through the logos to the main menu (state 4). */
    public void toMainMenu() throws Exception {
        // State 1 is the first-start menu. Every other state just runs frames, up to 400 in all.
        for (int i = 0; i < 400 && state() != 4; i++) {
            if (state() == 1) {
                press(FIRE);
            } else {
                step(1);
            }
        }
        if (state() != 4) {
            throw new IllegalStateException("main menu not reached, state " + state());
        }
    }

    /** The text MenuScreen builds for a label id + sub (what the screen draws). */
    public static String label(int id, int sub) throws Exception {
        // Static buildLabel(TextBuffer, int, int), called with a fresh buffer each time.
        java.lang.reflect.Method m = MenuScreen.class.getDeclaredMethod("buildLabel", TextBuffer.class, int.class, int.class);
        m.setAccessible(true);
        return m.invoke(null, new TextBuffer(), id, sub).toString();
    }

    /** GameEngine.state. */
    public static int state() throws Exception {
        return ((Integer) get(GameEngine.class, "state")).intValue();
    }

    /** Any static field (private too) of a game class. */
    public static Object get(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared in c itself, not inherited ones. get(null)
        // works only on static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets any static field (private too) of a game class. */
    public static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** RGB (0xRRGGBB) of a pixel of the screen image. */
    public int pixel(int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha.
        return px[0] & 0xffffff;
    }

    /** True once the game asked to quit (SDKMIDlet.c()): the canvas loop would stop now. */
    public boolean exited() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("exit");
        f.setAccessible(true);
        return f.getBoolean(canvas);
    }

    /** GameHost.release() as the MIDlet's destroyApp does (saves settings). */
    public void shutdown() {
        host.release();
    }
}
