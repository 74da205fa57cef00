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

    // Settings (on leaving Options), a high score (name entry), the arcade game (passing an exit) and the quest
    // progress (a stage end) are saved by the game's own triggers and are all back after a restart (same store).
    @Test
    public void keepsEverythingAcrossRestart() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        type(g, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, RIGHT, SOFT_RIGHT); // Options: Controls: Turn; Back
        type(g, UP, UP, UP, UP);
        newArcade(g);
        type(g, POUND, digit(9), digit(9), digit(0), digit(2)); // cheat: +50000 points
        GameLogic.setUnitHealth(0, 0); // the hero dies (being killed by the monsters would take long play)
        toState(g, 7);
        type(g, DOWN, FIRE); // Use a potion? No: game over, new high score
        toState(g, 4);
        assertEquals(16, menu());
        type(g, UP, SOFT_LEFT, SOFT_RIGHT); // name "BAA", OK
        newArcade(g);
        int hero = GameLogic.getUnitType(0);
        type(g, POUND, digit(9), digit(9), digit(0), digit(1)); // cheat: walk out of the exit
        toState(g, 10);
        int score = GameEngine2.getScore();
        type(g, FIRE, SOFT_RIGHT, DOWN, DOWN, FIRE); // Start, pause, Main menu
        toState(g, 4);
        type(g, DOWN, FIRE, FIRE); // Quest -> New quest
        toState(g, 10);
        g.press(FIRE);
        toState(g, 6);
        type(g, POUND, digit(9), digit(9), digit(0), digit(1)); // cheat: stage done
        toState(g, 10);
        g.shutdown();

        // a restart is a new JVM: these statics would start over, so only the records can bring them back
        set(MenuScreen.class, "coins", 0);
        set(GameEngine2.class, "level", 0);
        set(GameEngine2.class, "score", 0);
        set(GameEngine2.class, "subState", 0);
        g = new GameHarness(g.store);
        g.toMainMenu();
        assertEquals(1, MenuScreen.coins);
        assertEquals(50000, ((int[]) get(MenuScreen.class, "highScores"))[10]);
        TextBuffer[] names = ((TextBuffer[][]) get(MenuScreen.class, "menuLabels"))[0];
        assertEquals("BAA", names[0].toString());
        assertEquals("ABC", names[1].toString());
        g.press(FIRE);
        assertEquals(10, menu()); // Arcade: Continue
        g.press(FIRE);
        toState(g, 10);
        assertEquals(1, GameEngine2.getLevel());
        assertEquals(hero, GameLogic.getUnitType(0));
        assertEquals(score, GameEngine2.getScore());
        type(g, FIRE, SOFT_RIGHT, DOWN, DOWN, FIRE);
        toState(g, 4);
        type(g, DOWN, FIRE);
        assertEquals(23, menu()); // Quest: Continue
        g.press(FIRE);
        toState(g, 10);
        assertTrue(GameEngine2.isStageEnd());
    }
}
