package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class MenuTest {
    private static Object menu(String field) throws Exception {
        return get(MenuScreen.class, field);
    }

    private static int menuId() throws Exception {
        return ((Integer) menu("menuId")).intValue();
    }

    /** Moves down n rows of the current list and selects. */
    private static void choose(GameHarness g, int n) {
        for (int i = 0; i < n; i++) {
            g.press(DOWN);
        }
        g.press(FIRE);
    }

    /** Bright (text) pixels in a band of rows; the menu and box backgrounds are dark blue. */
    private static int textPixels(GameHarness g, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 176; x++) {
                int c = g.pixel(x, y);
                n += (c >> 16) > 0xc0 && (c >> 8 & 255) > 0xc0 ? 1 : 0;
            }
        }
        return n;
    }

    /** From the main menu: Arcade, New game, first hero, Normal (0) or Hard (1), then Start: play (state 6). */
    private static void playArcade(GameHarness g, int difficulty) throws Exception {
        choose(g, 0);
        choose(g, 0);
        choose(g, difficulty);
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
    }

    // First start: "No" to the sound question turns sound off, is saved, and is the preselected answer next start.
    @Test
    public void soundAnswerTakesEffect() throws Exception {
        GameHarness g = new GameHarness();
        assertTrue(g.stepUntilState(1, 100));
        g.press(UP);
        g.press(FIRE);
        assertEquals(2, state());
        assertFalse(GameEngine.isSoundOn());
        g.toMainMenu();
        g.shutdown();
        GameEngine.setSoundOn(true, false); // a fresh JVM starts with sound on
        g = new GameHarness(g.store);
        assertFalse(GameEngine.isSoundOn());
        assertTrue(g.stepUntilState(1, 100));
        assertEquals(0, menu("frameIndex"));
    }

    // Options: sound (opcode 1), vibrate (3), controls (4), auto-fire (5) change with Left/Right and survive a restart.
    @Test
    public void optionsChangeAndAreKept() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 4);
        assertEquals(5, menuId());
        boolean sound = GameEngine.isSoundOn(), vibrate = GameEngine.isSoundEnabled(), auto = GameEngine2.isPaused();
        int controls = MenuScreen.coins;
        g.press(RIGHT);
        g.press(DOWN);
        g.press(RIGHT);
        g.press(DOWN);
        g.press(LEFT); // 3 control schemes, wrapping
        g.press(DOWN);
        g.press(RIGHT);
        assertEquals(!sound, GameEngine.isSoundOn());
        assertEquals(!vibrate, GameEngine.isSoundEnabled());
        assertEquals((controls + 2) % 3, MenuScreen.coins);
        assertEquals(!auto, GameEngine2.isPaused());
        g.press(SOFT_RIGHT);
        assertEquals(1, menuId());
        g.shutdown();
        GameEngine.setSoundOn(sound, false); // the old values in the statics, as a fresh JVM would not have the new
        GameEngine.setSoundEnabled(vibrate);
        MenuScreen.coins = controls;
        GameEngine2.setPaused(auto);
        new GameHarness(g.store);
        assertEquals(!sound, GameEngine.isSoundOn());
        assertEquals(!vibrate, GameEngine.isSoundEnabled());
        assertEquals((controls + 2) % 3, MenuScreen.coins);
        assertEquals(!auto, GameEngine2.isPaused());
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
        int first = textPixels(g, 30, 180);
        g.press(DOWN);
        assertEquals(step, menu("scrollPos"));
        assertTrue(textPixels(g, 30, 180) != first);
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

    // High scores: Left/Right switch between the two tables; in play a message box shows its text; a game that makes
    // the table asks for initials (Up/Down letter, Left/Right position) and shows them. Score set: play to 6000 is long.
    @Test
    public void highScoresAndNameEntry() throws Exception {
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
        GameEngine2.showMessageOnce(2, 0); // as picking up the first key does (Hard shows each message once)
        g.step(2);
        assertEquals(11, state());
        assertEquals("You found a key.", label(157, 2));
        assertTrue(textPixels(g, 90, 112) > 0);
        g.press(FIRE);
        assertEquals(6, state());
        GameEngine2.setScore(6000);
        GameLogic.setUnitHealth(0, 0);
        g.step(3);
        assertEquals(4, menuId()); // potion prompt
        choose(g, 1);
        assertTrue(g.stepUntilState(4, 100));
        assertEquals(16, menuId());
        g.press(LEFT); // stays at the first letter
        g.press(UP);
        g.press(RIGHT);
        g.press(DOWN); // A -> space -> Z
        g.press(DOWN);
        g.press(RIGHT);
        g.press(RIGHT);
        g.press(SOFT_LEFT);
        assertEquals(15, menuId());
        assertEquals("1. BZA", label(56, 0));
        assertEquals("6000", label(61, 0));
        assertEquals("2. ABC", label(56, 1));
    }

    // More games opens (state 8), its right soft key returns to the main menu; Exit ends the app.
    @Test
    public void moreGamesAndExit() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 8);
        assertEquals(8, state());
        g.press(SOFT_RIGHT);
        assertEquals(4, state());
        assertEquals(1, menuId());
        assertFalse(g.exited());
        choose(g, 9);
        assertTrue(g.exited());
    }

    // Pause menu in play: right soft key pauses, Resume plays on, Sound toggles, Main menu leaves the game.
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
        g.press(DOWN);
        boolean sound = GameEngine.isSoundOn();
        g.press(RIGHT);
        assertEquals(!sound, GameEngine.isSoundOn());
        g.press(DOWN);
        g.press(FIRE);
        assertTrue(g.stepUntilState(4, 100));
        assertEquals(1, menuId());
    }

    // Quest: death asks "Continue the quest?" (Yes loads the run again); the victory screen shows the score.
    @Test
    public void questContinueAndVictory() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        choose(g, 1);
        choose(g, 0);
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
        GameLogic.setUnitHealth(0, 0);
        g.step(3);
        assertEquals(11, menuId());
        assertEquals("Continue the quest?", label(200, 0));
        assertTrue(textPixels(g, 30, 46) > 0);
        g.press(FIRE);
        assertTrue(g.stepUntilState(10, 300));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 10));
        GameEngine2.requestState(11); // the last stage's end: a whole quest of play
        g.step(3);
        assertEquals(12, menuId());
        assertEquals("Score: " + GameEngine2.getScore(), label(203, 0));
        assertTrue(textPixels(g, 40, 56) > 0);
    }
}
