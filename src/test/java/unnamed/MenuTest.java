package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads a MenuScreen field by name through the harness, so a renamed field fails here at run
     * time, not at compile time.
     */
    private static Object menu(String field) throws Exception {
        return get(MenuScreen.class, field);
    }

    private static int menuId() throws Exception {
        return ((Integer) menu("menuId")).intValue();
    }

    /** Moves down n rows of the current list and selects. */
    private static void choose(GameHarness g, int n) {
        // The row count is taken from wherever the cursor stands, so callers rely on each list
        // opening with its first entry selected.
        for (int i = 0; i < n; i++) {
            g.press(DOWN);
        }
        g.press(FIRE);
    }

    /** Bright (text) pixels in a band of rows; the menu and box backgrounds are dark blue. */
    private static int textPixels(GameHarness g, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            // Scans all 176 columns of each row from y0 up to, but not including, y1.
            for (int x = 0; x < 176; x++) {
                int c = g.pixel(x, y);
                n += (c >> 16) > 0xc0 && (c >> 8 & 255) > 0xc0 ? 1 : 0;
            }
        }
        return n;
    }

    /** From the main menu: Arcade, New game, first hero, Normal (0) or Hard (1), then Start: play (state 6). */
    private static void playArcade(GameHarness g, int difficulty) throws Exception {
        // Zero rows each time: Arcade, then New game, then the first hero.
        choose(g, 0);
        choose(g, 0);
        choose(g, difficulty);
        // State 10 is the pre-level menu; loading may take up to 300 steps.
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
    }

    // First start: "No" to the sound question turns sound off.
    @Test
    public void soundAnswerTakesEffect() throws Exception {
        GameHarness g = new GameHarness();
        assertTrue(g.stepUntilState(1, 100));
        g.press(UP);
        g.press(FIRE);
        assertEquals(2, state());
        assertFalse(GameEngine.isSoundOn());
    }

    // Options: vibrate (opcode 3), controls (4), auto-fire (5) change with Left/Right (sound: SoundTest; kept: SaveTest).
    @Test
    public void optionsChange() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        // Callers count rows from the top, so this is the fifth main-menu entry.
        choose(g, 4);
        assertEquals(5, menuId());
        boolean vibrate = GameEngine.isVibrateOn(), auto = Level.isAutoFire();
        int controls = MenuScreen.controlMode;
        g.press(DOWN);
        g.press(RIGHT);
        g.press(DOWN);
        // One step left from the current scheme wraps backwards: 0 becomes 2, 1 becomes 0, 2
        // becomes 1, hence (controls + 2) % 3 below.
        g.press(LEFT); // 3 control schemes, wrapping
        g.press(DOWN);
        g.press(RIGHT);
        assertEquals(!vibrate, GameEngine.isVibrateOn());
        assertEquals((controls + 2) % 3, MenuScreen.controlMode);
        assertEquals(!auto, Level.isAutoFire());
        g.press(SOFT_RIGHT);
        assertEquals(1, menuId());
    }

    // Help: Down turns to the next page (and redraws it), not past the last; Up turns back.
    @Test
    public void helpPagesTurn() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 5);
        assertEquals(6, menuId());
        int step = ((Integer) menu("scrollStep")).intValue();
        assertTrue(step > 0 && ((Integer) menu("scrollMax")).intValue() > step);
        // The bright-pixel count serves as a fingerprint of the shown page: a different count
        // means a different page, and an equal count means the same page again.
        int first = textPixels(g, 30, 180);
        g.press(DOWN);
        assertEquals(step, menu("scrollPos"));
        assertTrue(textPixels(g, 30, 180) != first);
        // A second Down leaves scrollPos at step, so one turn reaches the last page here.
        g.press(DOWN);
        assertEquals(step, menu("scrollPos"));
        g.press(UP);
        assertEquals(0, menu("scrollPos"));
        assertEquals(first, textPixels(g, 30, 180));
    }

    // About shows "Version <MIDlet-Version>" from the application properties.
    @Test
    public void aboutShowsVersion() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 6);
        assertEquals(7, menuId());
        assertEquals("Version 1.0.0", label(39, 0));
        assertTrue(textPixels(g, 64, 80) > 0);
    }

    // High scores: Left/Right switch between the two tables (name entry: ArcadeTest). In play (Hard) the key picked up
    // by walking onto it shows its message box.
    @Test
    public void highScoreTablesAndMessageBox() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 7);
        assertEquals(17, menuId());
        assertEquals("1. ABC", label(56, 0));
        g.press(RIGHT);
        assertEquals(35, menuId());
        g.press(LEFT);
        assertEquals(17, menuId());
        g.press(SOFT_RIGHT);
        playArcade(g, 1);
        int[] hero = ((int[][]) get(GameLogic.class, "units"))[0];
        // The tile centre of row 3 is 3 * 64 + 32 = 224; stopping below 216 matches walk's
        // tolerance of 8 pixels.
        g.hold(DOWN); // the key at (3,3): down two rows, then right
        for (int i = 0; i < 20 && hero[1] < 216; i++) {
            g.step(1);
        }
        g.release(DOWN);
        g.hold(RIGHT);
        // Walking right stops as soon as the pickup leaves play state 6.
        for (int i = 0; i < 20 && state() == 6; i++) {
            g.step(1);
        }
        g.release(RIGHT);
        g.step(1);
        assertEquals(11, state());
        assertEquals("You found a key.", label(157, 2));
        assertTrue(textPixels(g, 90, 112) > 0);
        g.press(FIRE);
        assertEquals(6, state());
    }

    // More games opens (state 8), its right soft key returns to the main menu; Exit ends the app.
    @Test
    public void moreGamesAndExit() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        // Row counts assume that returning from More games puts the cursor back on the first
        // entry.
        choose(g, 8);
        assertEquals(8, state());
        g.press(SOFT_RIGHT);
        assertEquals(4, state());
        assertEquals(1, menuId());
        assertFalse(g.exited());
        choose(g, 9);
        assertTrue(g.exited());
    }

    // Pause menu in play: right soft key pauses, Resume plays on, Main menu leaves the game.
    @Test
    public void pauseMenu() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        playArcade(g, 0);
        g.press(SOFT_RIGHT);
        assertEquals(7, state());
        assertEquals(0, menuId());
        g.press(FIRE);
        assertEquals(6, state());
        g.press(SOFT_RIGHT);
        // Resume is the first pause entry; two rows down is Main menu.
        g.press(DOWN);
        g.press(DOWN);
        g.press(FIRE);
        assertTrue(g.stepUntilState(4, 100));
        assertEquals(1, menuId());
    }

    // Quest: death asks "Continue the quest?" (Yes loads the run again).
    @Test
    public void questContinue() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 1);
        choose(g, 0);
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
        // The hero's health is set to zero directly; three steps let the game notice the death and
        // open menu 11.
        GameLogic.setUnitHealth(0, 0);
        g.step(3);
        assertEquals(11, menuId());
        assertEquals("Continue the quest?", label(200, 0));
        assertTrue(textPixels(g, 30, 46) > 0);
        g.press(FIRE);
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
    }
}
