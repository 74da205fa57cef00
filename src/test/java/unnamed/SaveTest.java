package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class SaveTest {
    static int menu() throws Exception {
        return ((Integer) get(MenuScreen.class, "menuId")).intValue();
    }

    static void type(GameHarness g, int... keys) {
        for (int k : keys) {
            g.press(k);
        }
    }

    static void toState(GameHarness g, int state) throws Exception {
        assertTrue("state " + state + " not reached", g.stepUntilState(state, 200));
    }

    // From the main menu: Arcade (no saved game: menu 9) -> New game -> next hero, Normal -> play.
    static void newArcade(GameHarness g) throws Exception {
        g.press(FIRE);
        assertEquals(9, menu());
        type(g, FIRE, RIGHT, FIRE);
        toState(g, 10);
        g.press(FIRE);
        toState(g, 6);
    }

    // Settings (on leaving Options) and the arcade game (passing an exit) are saved by the game's own triggers and are
    // back after a restart (same store). High scores: ArcadeTest; quest progress: QuestTest.
    @Test
    public void keepsSettingsAndGameAcrossRestart() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        // Options is the fifth entry; Controls is two rows down, and one step right moves the mode
        // from 0 to 1.
        type(g, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, RIGHT, SOFT_RIGHT); // Options: Controls: Turn; Back
        // Back to the top, so newArcade's Select picks Arcade.
        type(g, UP, UP, UP, UP);
        newArcade(g);
        int hero = GameLogic.getUnitType(0);
        type(g, POUND, digit(9), digit(9), digit(0), digit(2)); // cheat: +50000 points
        type(g, POUND, digit(9), digit(9), digit(0), digit(1)); // cheat: walk out of the exit
        // Going out of the exit brings the pre-level menu of the next level.
        toState(g, 10);
        int score = Level.getScore();
        type(g, FIRE, SOFT_RIGHT, DOWN, DOWN, FIRE); // Start, pause, Main menu
        toState(g, 4);
        g.shutdown();

        // a restart is a new JVM: these statics would start over, so only the records can bring them back
        set(MenuScreen.class, "controlMode", 0);
        set(Level.class, "level", 0);
        set(Level.class, "score", 0);
        // The same store gives the new harness the records written before the shutdown.
        g = new GameHarness(g.store);
        g.toMainMenu();
        assertEquals(1, MenuScreen.controlMode);
        g.press(FIRE);
        // A saved arcade game turns the Arcade menu from 9 into 10.
        assertEquals(10, menu()); // Arcade: Continue
        g.press(FIRE);
        toState(g, 10);
        assertEquals(1, Level.getLevel());
        assertEquals(hero, GameLogic.getUnitType(0));
        assertEquals(score, Level.getScore());
    }
}
