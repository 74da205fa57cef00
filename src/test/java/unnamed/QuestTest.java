package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class QuestTest {
    /**
     * Static and shared by every test in the class; tests that check it clear it first.
     */
    static List<String> hints = new ArrayList<String>();

    static int menu() throws Exception {
        return ((Integer) get(MenuScreen.class, "menuId")).intValue();
    }

    static Object e2(String field) throws Exception {
        return get(Level.class, field);
    }

    // Holds a direction key until the leader reaches the given column (LEFT/RIGHT) or row (UP/DOWN); hint boxes on
    // the way are noted (their text) and closed with Select.
    static void walk(GameHarness g, int key, int tile, int max) throws Exception {
        boolean h = key == LEFT || key == RIGHT;
        // The loop ends after max steps, once play is left (for example at an exit), or once the
        // leader is within 8 pixels of the target tile's centre (tile * 64 + 32).
        for (int i = 0; i < max && (state() == 6 || state() == 11)
                && Math.abs((h ? GameLogic.getUnitX(0) : GameLogic.getUnitY(0)) - tile * 64 - 32) > 8; i++) {
            if (state() == 11) {
                // The key is let go before the box is read and closed, and held again only once
                // play goes on.
                g.release(key);
                int[] v = (int[]) get(MenuScreen.class, "scriptVars");
                TextBuffer t = new TextBuffer();
                CharCodec.getText(v[0] + v[1], t);
                hints.add(t.toString());
                g.press(FIRE);
            }
            g.hold(key);
            g.step(1);
        }
        g.release(key);
    }

    // Puts the leader on a tile (used where walking there by keys would be long).
    static void teleport(int tx, int ty) throws Exception {
        int[] u = ((int[][]) get(GameLogic.class, "units"))[0];
        // Tile centres: tile (16, 13) puts the leader at pixel (1056, 864).
        u[0] = tx * 64 + 32;
        u[1] = ty * 64 + 32;
    }

    // Waits for the pre-level menu, checks which one it is and starts playing.
    static void start(GameHarness g, int menuId) throws Exception {
        assertTrue(g.stepUntilState(10, 200));
        assertEquals(menuId, menu());
        g.press(FIRE);
        // Play state 6 must follow within 20 steps of Select.
        assertTrue(g.stepUntilState(6, 20));
        g.step(2);
    }

    static void newQuest(GameHarness g) throws Exception {
        g.toMainMenu();
        g.press(DOWN);
        g.press(FIRE);
        g.press(FIRE); // Quest -> New quest
        start(g, 7);
        assertEquals(0, Level.getStage());
        assertTrue(Level.isStageStart());
    }

    // Quest from the main menu: hub (# rotates the four heroes) -> elf portal -> run (its switch opens its door) ->
    // exit -> next level -> treasure -> hub; restart and Continue; boss door -> boss -> exit -> stage 2 -> its boss
    // -> final boss (the dragon) -> victory screen.
    @Test
    public void quest() throws Exception {
        GameHarness g = new GameHarness();
        assertTrue(g.stepUntilState(1, 100));
        g.press(DOWN);
        g.press(FIRE); // sound: Yes (the quest music is checked in the final fight)
        newQuest(g);
        for (int type : new int[] { 1, 2, 3, 0 }) {
            // Four presses of # go through hero types 1, 2, 3 and back to 0, the elf who started.
            g.press(POUND);
            assertEquals(type, GameLogic.getUnitType(0));
        }
        assertFalse("boss door open too early", Level.isCellFree(9, 2));
        walk(g, UP, 5, 100);
        walk(g, LEFT, 1, 100); // elf portal, then the way out at its side
        start(g, 8);
        assertEquals(0, Level.getSelected());
        assertFalse(Level.isCellFree(7, 4));
        walk(g, DOWN, 5, 100);
        walk(g, RIGHT, 3, 100); // onto the switch: the door opens
        assertTrue(Level.isCellFree(7, 4));
        walk(g, UP, 4, 100);
        walk(g, RIGHT, 9, 100); // through the door
        assertEquals(9, GameLogic.getLeaderTileX());
        teleport(16, 13); // the way to the exit is long: start next to it
        walk(g, RIGHT, 17, 100);
        start(g, 8);
        assertEquals(1, Level.getLevel());
        // the other three portals' runs are the same play: mark their treasure found
        boolean[] found = (boolean[]) e2("treasureFound");
        // Index 0, the elf's, was set by the run just played.
        found[1] = found[2] = found[3] = true;
        teleport(14, 6);
        walk(g, RIGHT, 15, 100); // the treasure: back to the hub
        start(g, 7);
        // Once its treasure is found, the elf portal cell becomes an obstacle.
        assertTrue(Level.isObstacle(2, 5)); // the elf portal is done
        g.shutdown();
        set(Level.class, "treasureFound", null); // a restart is a new JVM: only the record can bring it back
        set(SoundPlayer.class, "instance", null); // and a new sound player, which loads the sounds again

        // The new harness reuses the old record store, as a restarted app would.
        g = new GameHarness(g.store);
        g.toMainMenu();
        g.press(DOWN);
        g.press(FIRE);
        // With a saved quest the Quest menu is 23, offering Continue.
        assertEquals(23, menu());
        g.press(FIRE); // Continue
        start(g, 7);
        assertTrue(Level.isObstacle(2, 5));
        assertTrue("boss door", Level.isCellFree(9, 2));
        walk(g, RIGHT, 9, 100);
        walk(g, UP, 1, 100);
        // Both boss fights run the same steps; the stage 0 pass also checks the restart, the
        // Continue and the death in the boss room.
        for (int stage : new int[] { 0, 2 }) {
            start(g, 9);
            assertEquals(stage, Level.getStage());
            int boss = ((Integer) get(GameLogic.class, "bossSlot")).intValue();
            assertEquals(7, GameLogic.getEnemyType(boss));
            if (stage == 0) { // a restart in the boss room (saved on the way in), Continue, and the party falls: "Yes"
                g.shutdown(); // brings the boss room back, and the treasure found stays in the record all along
                set(Level.class, "portalGroups", null); // a restart is a new JVM: no hub map is loaded
                set(Level.class, "portalGroupCount", 0);
                set(Level.class, "treasureFound", null);
                set(SoundPlayer.class, "instance", null);
                g = new GameHarness(g.store);
                g.toMainMenu();
                g.press(DOWN);
                g.press(FIRE);
                g.press(FIRE); // Continue
                // A saved boss room opens on pre-level menu 9 again.
                start(g, 9);
                ((int[][]) get(GameLogic.class, "units"))[0][7] = 0; // the leader's health set to 0: a fight is long
                assertTrue(g.stepUntilState(7, 20));
                assertEquals(11, menu());
                g.press(FIRE); // Yes
                start(g, 9);
                // All four treasures come back from the record, including the three set by hand
                // before the first restart.
                assertEquals("[true, true, true, true]", java.util.Arrays.toString((boolean[]) e2("treasureFound")));
                boss = ((Integer) get(GameLogic.class, "bossSlot")).intValue();
            }
            assertFalse(Level.isCellFree(9, 2));
            // The boss's death opens its door at (9, 2), the same cell that let the party in.
            GameLogic.damageEnemy(boss, 10000); // the killing blow (a fight would be long)
            assertTrue("exit door", Level.isCellFree(9, 2));
            teleport(9, 3);
            walk(g, UP, 1, 100);
            if (stage == 0) {
                start(g, 7);
                assertEquals(2, Level.getStage());
                assertEquals(3, get(LevelView.class, "wallVariant")); // stage 2's own walls and floor (stage 0: set 0)
                teleport(9, 1); // the stage-2 hub: on its boss entry (its four runs are as above)
                walk(g, DOWN, 2, 20);
            }
        }
        // The final boss level opens with pre-level menu 10 and is stage 5.
        start(g, 10);
        assertEquals(5, Level.getStage());
        int dragon = ((Integer) get(GameLogic.class, "bossSlot")).intValue();
        assertEquals(8, GameLogic.getEnemyType(dragon));
        // the final fight: the wizard leads, burns the force field round each switch and steps on it
        for (int i = 0; i < 3; i++) {
            // Three presses from the elf (type 0) give type 3, the wizard.
            g.press(POUND);
        }
        assertEquals(3, GameLogic.getUnitType(0));
        walk(g, UP, 3, 100);
        for (int x : new int[] { 6, 17 }) {
            walk(g, x == 6 ? LEFT : RIGHT, x, 200);
            // The checked cell (x, 2) lies just below the switch at (x, 1).
            assertEquals(8, Level.getCellCode(x, 2));
            walk(g, UP, 1, 200);
            assertTrue("switch", Level.isSwitchPressed(x, 1));
            // The first switch pressed starts the enrage timer.
            assertTrue("enrage", (Integer) get(GameLogic.class, "enrageTimer") > 0);
            walk(g, DOWN, 3, 200);
        }
        set(GameLogic.class, "enrageTimer", 1); // the dragon enrages 1200 ticks after the first switch: long
        // Up to 400 ticks for the roar to end, seen as switch 6 springing up.
        for (int i = 0; i < 400 && Level.isSwitchPressed(6, 1); i++) {
            g.step(1);
        }
        for (int x : new int[] { 6, 17 }) { // the roar's end: both switches up and ringed again
            assertFalse(Level.isSwitchPressed(x, 1));
            assertEquals(8, Level.getCellCode(x, 2));
        }
        assertEquals(15, get(GameEngine.class, "currentSound")); // the quest music plays on
        int health = GameLogic.getEnemyHealth(dragon);
        walk(g, LEFT, 11, 100);
        // Up and Select are pressed until one hit lands, at most 100 times.
        for (int i = 0; i < 100 && GameLogic.getEnemyHealth(dragon) == health; i++) {
            g.press(UP); // faces the dragon
            g.press(FIRE);
        }
        assertTrue("dragon hurt", GameLogic.getEnemyHealth(dragon) < health);
        GameLogic.damageEnemy(dragon, 10000);
        set(GameLogic.class, "bossTimer", 190); // its fall lasts 200 ticks
        assertTrue(g.stepUntilState(7, 50));
        assertEquals(12, menu()); // Victory!
        assertEquals("Score: " + Level.getScore(), label(203, 0));
    }

    // Tutorial from the main menu: its start map, hub and a run load, and their markers show the hint texts.
    @Test
    public void tutorial() throws Exception {
        hints.clear();
        GameHarness g = new GameHarness();
        g.toMainMenu();
        g.press(DOWN);
        g.press(DOWN);
        g.press(FIRE);
        start(g, 6);
        walk(g, DOWN, 3, 100); // the start marker's hint comes first
        walk(g, RIGHT, 3, 100);
        assertEquals("[Move with the arrow keys., Pick up potions.]", hints.toString());
        teleport(16, 13); // next to the exit
        walk(g, RIGHT, 17, 100);
        start(g, 6);
        assertTrue(Level.isStageStart());
        walk(g, UP, 5, 100);
        walk(g, LEFT, 1, 100);
        start(g, 6);
        assertTrue(Level.isStageRun());
        assertEquals(0, Level.getSelected());
        walk(g, DOWN, 2, 10);
        assertEquals("[Move with the arrow keys., Pick up potions., Find the exit., The hub leads to every quest., "
                + "The boss door opens when all treasure is found., The elf portal., Use a potion with \\2.]",
                hints.toString());
    }

    static int count(int code) {
        int n = 0;
        for (int y = 0; y < Level.getHeight(); y++) {
            for (int x = 0; x < Level.getWidth(); x++) {
                n += Level.getCellCode(x, y) == code ? 1 : 0;
            }
        }
        return n;
    }

    static int enemies() throws Exception {
        int n = 0;
        for (int[] e : (int[][]) get(GameLogic.class, "enemies")) {
            // An enemy slot whose entry 3 is -1 is empty; every other slot counts.
            n += e[3] != -1 ? 1 : 0;
        }
        return n;
    }

    // Arena from the main menu: generators spawn, the timer runs; at its end the doors open to the exit, the next
    // wave comes; when the hero dies the score goes to the arena table after the name entry.
    @Test
    public void arena() throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        g.press(DOWN);
        g.press(DOWN);
        g.press(DOWN);
        g.press(FIRE);
        g.press(RIGHT); // Valkyrie
        g.press(FIRE);
        for (int wave = 0; wave < 2; wave++) {
            start(g, 13);
            assertEquals(wave, Level.getWave());
            assertEquals(1, GameLogic.getUnitType(0));
            // Every wave starts with four cells of code 6.
            assertEquals(4, count(6));
            int before = enemies();
            g.step(100);
            for (int i = 0; i < 300 && enemies() <= before; i++) {
                g.step(1); // spawns wait for a free cell near a generator
            }
            // The wave timer starts at 2400 and has been counting down.
            assertTrue(Level.getTimeLeft() < 2400);
            assertTrue("no spawn", enemies() > before);
            // The doors at (8, 9) stay shut until the wave's time is out.
            assertFalse(Level.isCellFree(8, 9));
            set(Level.class, "timeLeft", 1); // the wave's last tick (it lasts 2400)
            g.step(1);
            assertTrue("doors", Level.isCellFree(8, 9));
            teleport(7, 9);
            walk(g, RIGHT, 9, 50); // the exit
        }
        start(g, 13);
        // Two waves passed bring the score to 2000.
        assertEquals(2000, Level.getScore());
        GameLogic.setUnitHealth(0, 0); // the hero dies (being killed would take long play)
        assertTrue(g.stepUntilState(7, 50));
        assertEquals(14, menu()); // game over
        assertEquals("Score: " + Level.getScore(), label(244, 0));
        g.press(FIRE);
        assertTrue(g.stepUntilState(4, 100));
        assertEquals(16, menu()); // name entry
        // Up changes the first letter, giving the name "BAA".
        g.press(UP);
        g.press(SOFT_LEFT);
        assertEquals(34, menu());
        assertEquals(2000, ((int[]) get(MenuScreen.class, "persistentSlots"))[19]); // last row: 2000 does not beat the 2000 above
        // Table 1, row 4: the fifth and last row of the arena table.
        assertEquals("BAA", ((TextBuffer[][]) get(MenuScreen.class, "scoreNames"))[1][4].toString());
    }

    // Rules under the quest: a hub portal lets only its own hero through and selects that hero's run; in the run's
    // second level a timed switch springs back when its time is out, and the door opens only once both switches of
    // its zone are down.
    @Test
    public void portalsAndSwitches() throws Exception {
        GameHarness g = new GameHarness();
        newQuest(g);
        walk(g, UP, 5, 100);
        // The valkyrie portal is at column 17, so the elf is stopped at 16 and no run is selected
        // (-1).
        walk(g, RIGHT, 17, 60); // the elf stops at the valkyrie portal
        assertEquals(16, GameLogic.getLeaderTileX());
        assertEquals(-1, Level.getSelected());
        g.press(POUND); // the valkyrie leads (from her place in the line)
        walk(g, UP, 5, 100);
        walk(g, RIGHT, 18, 100);
        start(g, 8);
        assertEquals(1, Level.getSelected());
        teleport(16, 13); // next to the exit of level 0
        walk(g, RIGHT, 17, 100);
        start(g, 8);
        walk(g, DOWN, 3, 100);
        walk(g, RIGHT, 3, 100); // onto the timed switch
        assertTrue(Level.isSwitchPressed(3, 3));
        assertFalse(Level.isCellFree(9, 4));
        // Up to 400 ticks for the timed switch to spring back up.
        for (int i = 0; i < 400 && Level.isSwitchPressed(3, 3); i++) {
            g.step(1);
        }
        assertFalse("timed switch stays down", Level.isSwitchPressed(3, 3));
        // Stepping off and back on presses the timed switch again; walking on to row 5 presses the
        // second switch while the first is still down.
        walk(g, UP, 2, 100);
        walk(g, DOWN, 3, 100);
        walk(g, DOWN, 5, 100);
        assertTrue(Level.isSwitchPressed(3, 5));
        assertTrue("door", Level.isCellFree(9, 4));
    }
}
