package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class CheatTest {
    static void type(GameHarness g, int... keys) {
        for (int k : keys) {
            g.press(k);
        }
    }

    // During an arcade game, # 9 9 0 2 adds 50000 points, # 9 9 0 3 gives 5 bombs and 5 keys;
    // a code broken by another key does nothing.
    @Test
    public void codesTypedDuringPlay() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        // Menu choices run through the same press path as play keys.
        type(g, FIRE, FIRE, FIRE, FIRE); // Arcade, New game, hero, Normal
        assertTrue(g.stepUntilState(10, 200));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 20));
        type(g, POUND, digit(9), digit(9), digit(0), digit(2));
        // The score is only bounded, since walking may also pick up items.
        int score = Level.getScore(); // (the digits also walk the hero: he may pick things up)
        assertTrue(score >= 50000);
        // The 5 breaks the code, so the score must stay below the first result plus 50000.
        type(g, POUND, digit(9), digit(5), digit(9), digit(0), digit(2));
        assertTrue(Level.getScore() < score + 50000);
        int bombs = Level.getBombCount(), keys = Level.getKeyCount();
        type(g, POUND, digit(9), digit(9), digit(0), digit(3));
        assertEquals(bombs + 5, Level.getBombCount());
        assertEquals(keys + 5, Level.getKeyCount());
        // Typing codes does not leave play.
        assertEquals(6, state());
    }
}
