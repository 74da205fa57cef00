package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class StartTest {
    // Start-up loads (state 0) then shows the first menu: state 1, the language/sound menu of /menu02.bin.
    @Test
    public void reachesFirstMenu() throws Exception {
        GameHarness game = new GameHarness();
        assertEquals(0, GameHarness.state());
        assertTrue("first menu not reached", game.stepUntilState(1, 100));
        assertTrue(GameHarness.get(MenuScreen.class, "menuData") != null);
        assertEquals(2, GameHarness.get(MenuScreen.class, "gameMode"));
        game.step(5);
        game.screenshot(new File("target/screenshots/start.png"));
    }
}
