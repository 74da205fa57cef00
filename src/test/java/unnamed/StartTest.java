package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.state;

import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    // The game starts as MicroEmulator starts it (MIDletAccess.startApp on the headless device) and runs on its
    // canvas's own loop. Select (the device's FIRE key code, given as the device gives keys) answers the sound
    // question (state 1), the logos pass to the main menu (state 4), and destroyApp ends the loop, which releases
    // the game: the settings record is written again.
    @Test
    public void startsToMainMenuAndDestroys() throws Exception {
        File store = GameHarness.newStore();
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet(store));
        // Until startApp, the engine state is 0.
        assertEquals(0, state());
        access.startApp();
        // The waits run in real time, because the canvas thread drives the game here.
        assertTrue("first menu not reached", waitForState(1, 10000));
        DisplayAccess display = access.getDisplayAccess();
        Canvas canvas = (Canvas) display.getCurrent();
        // The device's own key code for FIRE, so the key passes through its mapping.
        int select = canvas.getKeyCode(Canvas.FIRE);
        display.keyPressed(select);
        display.keyReleased(select);
        assertTrue("main menu not reached, state " + state(), waitForState(4, 30000));
        Field field = GameCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(canvas);
        File records = new File(store, "Program.rs");
        // Deleting the record now means its existence after destroyApp proves that it was written
        // again.
        assertTrue(records.delete()); // written when the sound question was answered
        access.destroyApp(true);
        // The loop thread must already be dead when destroyApp returns.
        assertFalse("canvas loop still running", loop.isAlive());
        assertTrue("settings not saved", records.exists());
    }

    /** Waits (real time) until GameEngine's state is the given one; false if the time passes first. */
    private static boolean waitForState(int state, long millis) throws Exception {
        // Polls every 20 ms until the state matches or the deadline passes.
        for (long end = System.currentTimeMillis() + millis; state() != state && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return state() == state;
    }
}
