package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class ArcadeTest {
    static int[] hero() throws Exception {
        // Slot 0 of units is the hero. The tests read [0]/[1] as pixel position, [2] as direction,
        // [3] as hero type and [7] as health.
        return ((int[][]) get(GameLogic.class, "units"))[0];
    }

    static int[][] enemies() throws Exception {
        return (int[][]) get(GameLogic.class, "enemies");
    }

    // Main menu -> Arcade -> New game -> hero (heroSteps x RIGHT/LEFT) -> Normal/Hard -> pre-level -> Start: play (state 6).
    static GameHarness newGame(int heroKey, int heroSteps, boolean hard) throws Exception {
        GameHarness g = new GameHarness();
        g.toMainMenu();
        g.press(FIRE);
        g.press(FIRE);
        for (int i = 0; i < heroSteps; i++) {
            g.press(heroKey);
        }
        if (hard) {
            g.press(DOWN);
        }
        g.press(FIRE);
        assertTrue(g.stepUntilState(10, 200));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 20));
        return g;
    }

    // Holds a key until the condition holds (at most max frames); true if it did.
    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * The key goes down before the first check, so it is held even if the condition already holds.
     * The condition is checked before each frame and the key is released on timeout too. The
     * result is checked again after release.
     */
    static boolean holdUntil(GameHarness g, int key, int max, Cond c) throws Exception {
        g.hold(key);
        for (int i = 0; i < max && !c.ok(); i++) {
            g.hold(key);
            g.step(1);
        }
        g.release(key);
        return c.ok();
    }

    /**
     * A tile is free only if its cell code is 0 and it is not a wall.
     */
    static boolean free(int tx, int ty) {
        return Level.getCellCode(tx, ty) == 0 && !Level.isWall(tx, ty);
    }

    // Puts the hero d tiles west (else east) of monster m and taps the key that faces it.
    static void beside(GameHarness g, int m, int d) throws Exception {
        int mx = Level.tileXFromPixel(enemies()[m][0]), my = Level.tileYFromPixel(enemies()[m][1]);
        boolean west = true;
        for (int i = 1; i <= d; i++) {
            west &= free(mx - i, my);
        }
        place(west ? mx - d : mx + d, my);
        g.press(west ? RIGHT : LEFT);
    }

    /**
     * Manhattan distance in pixels, not tiles.
     */
    static int dist(int m) throws Exception {
        int[] h = hero();
        return Math.abs(enemies()[m][0] - h[0]) + Math.abs(enemies()[m][1] - h[1]);
    }

    /**
     * Both pairs, [0]/[8] and [1]/[9], get the same pixel values for the tile.
     */
    static void place(int tx, int ty) throws Exception {
        int[] h = hero();
        h[0] = h[8] = Level.tileToPixelX(tx);
        h[1] = h[9] = Level.tileToPixelY(ty);
    }

    // The arcade job: Valkyrie, Normal, map /0.gc (20x16 plus a border: tile (1,1) is the start).
    @Test
    public void newGameMovesFiresKillsTakesOpensAndExits() throws Exception {
        final GameHarness g = newGame(RIGHT, 1, false);
        assertEquals(1, hero()[3]);
        assertTrue(Level.isArcadeMode() && !Level.isTreasureLevel());
        assertEquals(0, Level.getLevel());
        final int[] h = hero();
        int x = h[0], y = h[1];
        // DOWN: y grows (screen south), x stays; then RIGHT: x grows, takes the key at (3,3).
        assertTrue(holdUntil(g, DOWN, 20, () -> h[1] >= 216));
        assertEquals(x, h[0]);
        // Direction code 2 after moving down. Moving up gives 6.
        assertEquals(2, h[2]);
        assertTrue(holdUntil(g, RIGHT, 20, () -> Level.getKeyCount() == 1));
        assertTrue(h[0] > x);
        assertEquals(0, Level.getCellCode(3, 3));
        // UP: y shrinks (north); RIGHT again takes the potion at (5,1).
        y = h[1];
        assertTrue(holdUntil(g, UP, 20, () -> h[1] <= 96));
        assertEquals(6, h[2]);
        assertTrue(h[1] < y);
        assertEquals(94, Level.getCellCode(5, 1));
        assertTrue(holdUntil(g, RIGHT, 20, () -> Level.getCellCode(5, 1) == 0));
        // FIRE: the shot flies east (the facing) along the row.
        g.press(FIRE);
        int[] shot = null;
        // Takes the last active slot of the 12 shells as the new shot.
        for (int i = 0; i < 12; i++) {
            int[] s = GameLogic.getShell(i);
            if (GameLogic.isActive(s)) {
                shot = s;
            }
        }
        assertTrue(shot != null);
        // Shell direction 0 is the east facing here.
        assertEquals(0, shot[4]);
        int sx = shot[0], sy = shot[1];
        g.step(2);
        assertTrue(shot[0] > sx);
        assertEquals(sy, shot[1]);
        // A held direction keeps moving the hero after another key (FIRE) is let go: DOWN from (5,1) toward (5,2).
        y = h[1];
        // DOWN stays held across FIRE's own press, release and frame.
        g.hold(DOWN);
        g.press(FIRE);
        g.step(3);
        g.release(DOWN);
        assertTrue("the held direction stops", h[1] > y);
        // The door at (9,4) opens with the key: the hero walks into it from (7,4) (put there by reflection), before
        // the long wait for a monster lets the idle timer open every door.
        place(7, 4);
        assertEquals(41, Level.getCellCode(9, 4));
        assertTrue(holdUntil(g, RIGHT, 20, () -> h[0] > Level.tileToPixelX(9)));
        assertEquals(0, Level.getKeyCount());
        // A monster comes out of a generator (cell codes 1..6) next to it. The hero is put beside it (reflection:
        // walking there would be long): three tiles away it comes nearer; two tiles away, facing it, FIRE kills it.
        boolean[] had = new boolean[25];
        // Slots already in use (type not -1) are remembered, so only a newly spawned grunt is
        // picked. There are 25 enemy slots.
        for (int e = 0; e < 25; e++) {
            had[e] = enemies()[e][3] != -1;
        }
        int m = -1;
        for (int i = 0; i < 600 && m < 0; i++) {
            g.step(1);
            for (int e = 0; e < 25; e++) {
                if (enemies()[e][3] == 1 && !had[e]) { // a grunt: it closes in and fights (a ghost dies on contact)
                    m = e;
                }
            }
        }
        assertTrue("no monster from a generator", m >= 0);
        int mx = Level.tileXFromPixel(enemies()[m][0]), my = Level.tileYFromPixel(enemies()[m][1]);
        boolean nextToGenerator = false;
        // The 3x3 block around the monster's tile, including the tile itself.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                nextToGenerator |= Level.isGenerator(Level.getCellCode(mx + dx, my + dy));
            }
        }
        assertTrue(nextToGenerator);
        beside(g, m, 3);
        int d0 = dist(m);
        g.step(30);
        assertTrue("monster does not chase the hero", dist(m) < d0);
        // Left alone, the grunt reaches the hero and hits: its blow takes several points at once, while the arcade's
        // own drain takes 1 point every 41 frames. The blow lands with the grunt in melee (mode 2) a tile away.
        boolean hurt = false;
        for (int i = 0; i < 240 && !hurt; i++) {
            // A drop of at least 2 in a single frame tells the grunt's blow apart from the drain
            // of 1 every 41 frames.
            int hp = h[7];
            g.step(1);
            hurt = hp - h[7] >= 2 && enemies()[m][4] == 2 && dist(m) <= 64;
        }
        assertTrue("the grunt does not hurt the hero", hurt);
        beside(g, m, 2);
        int score = Level.getScore();
        final int mon = m;
        // Fires for up to 100 frames until the slot's type becomes -1.
        assertTrue("monster not killed", holdUntil(g, FIRE, 100, () -> enemies()[mon][3] == -1));
        assertTrue(Level.getScore() > score);
        // The exit (12,15) inside the closed room: the hero is put above it and steps down; level 2 (/1.gc) loads.
        place(12, 14);
        // The result is not asserted; the next line checks for state 10 instead.
        holdUntil(g, DOWN, 20, () -> state() != 6);
        assertTrue(g.stepUntilState(10, 200));
        assertEquals(1, Level.getLevel());
        assertEquals(94, Level.getCellCode(15, 1));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 20));
        assertEquals(1, hero()[3]);
    }

    // Monsters near the hero at (3,12), put there as a generator puts them (spawnEnemy): a lobber two tiles east backs
    // away east (not toward his side) before it throws; a Death two tiles west drains his health in melee and keeps
    // its growth step (the low byte of its timer: the step index, 0 here).
    @Test
    public void lobberBacksAwayAndDeathDrains() throws Exception {
        GameHarness g = newGame(RIGHT, 1, false);
        place(3, 12);
        int lobber = GameLogic.allocateEnemy();
        GameLogic.spawnEnemy(lobber, 2, 0, 5, 12, 5);
        int death = GameLogic.allocateEnemy();
        GameLogic.spawnEnemy(death, 5, 0, 1, 12, 1);
        int[] l = enemies()[lobber], d = enemies()[death];
        int x = l[0];
        g.step(5);
        assertTrue("the lobber does not back away", l[0] > x);
        assertEquals(12, Level.tileYFromPixel(l[1]));
        // Waits at most 60 frames for the upper bits of the Death's timer to become nonzero.
        for (int i = 0; i < 60 && d[12] >> 8 == 0; i++) {
            g.step(1);
        }
        assertEquals(2, d[4]);
        assertTrue("no drain", d[12] >> 8 > 0);
        assertEquals(0, d[12] & 0xff);
    }

    // The high-score table rows as the screen shows them: label 56 "N. NAME", label 61 the score.
    static void assertRow(int row, String name, int score) throws Exception {
        // Rows are 0-based, but the screen numbers them from 1.
        assertEquals((row + 1) + ". " + name, label(56, row));
        assertEquals(String.valueOf(score), label(61, row));
    }

    // Death: "Use a potion?" Yes restarts the level with a potion less and full health; No ends the game:
    // the save is cleared and the score (divided by potions used + 1) gets a high-score entry, named by keys
    // (Left stays at the first letter, Up/Down change the letter, Right moves on, left soft key confirms), which
    // shows in its place in the table and is back after a restart. Wizard, Hard.
    @Test
    public void deathPotionOrGameOverAndHighScore() throws Exception {
        GameHarness g = newGame(LEFT, 1, true);
        assertEquals(3, hero()[3]);
        assertTrue((Boolean) get(Level.class, "isHardMode"));
        hero()[7] = 0; // health set to 0: being killed by monsters would be long
        assertTrue(g.stepUntilState(7, 20));
        // Menu 4 is the "Use a potion?" question. FIRE answers Yes.
        assertEquals(4, get(MenuScreen.class, "menuId"));
        g.press(FIRE);
        assertTrue(g.stepUntilState(10, 200));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 20));
        assertEquals(9, Level.getContinues());
        assertEquals(GameLogic.getUnitMaxHealth(0), hero()[7]);
        assertTrue(Level.hasSavedGame());
        set(Level.class, "score", 9000); // a score worth a table entry: 9000 / (1 potion used + 1) = 4500
        hero()[7] = 0; // health set to 0 again (as above)
        assertTrue(g.stepUntilState(7, 20));
        // DOWN moves to No.
        g.press(DOWN);
        g.press(FIRE);
        assertTrue(g.stepUntilState(4, 200));
        assertTrue(!Level.hasSavedGame());
        assertEquals(16, get(MenuScreen.class, "menuId"));
        // Each letter starts at A. The third letter is left at A, which gives "BZA".
        g.press(LEFT); // stays at the first letter
        g.press(UP); // A -> B
        g.press(RIGHT);
        g.press(DOWN); // A -> space -> Z
        g.press(DOWN);
        g.press(RIGHT);
        g.press(RIGHT);
        g.press(SOFT_LEFT);
        assertEquals(15, get(MenuScreen.class, "menuId"));
        assertRow(0, "ABC", 5000);
        assertRow(1, "BZA", 4500);
        assertRow(2, "D E", 4000);
        g.shutdown();

        // a restart: the game rebuilds the table from its defaults, so only the record can bring the entry back
        g = new GameHarness(g.store);
        g.toMainMenu();
        // High scores is seven entries down the main menu. It opens as menu 17, while menu 15 is
        // the one after name entry.
        for (int i = 0; i < 7; i++) {
            g.press(DOWN);
        }
        g.press(FIRE); // High scores
        assertEquals(17, get(MenuScreen.class, "menuId"));
        assertRow(0, "ABC", 5000);
        assertRow(1, "BZA", 4500);
        assertRow(2, "D E", 4000);
    }

    // Treasure cells left on the map (a '$' loads as cell code 98, worth 100 when walked over).
    static int treasures() {
        int n = 0;
        // 18 rows by 22 columns: the 20x16 map plus its border.
        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 22; x++) {
                n += Level.getCellCode(x, y) == 98 ? 1 : 0;
            }
        }
        return n;
    }

    // The tenth level (index 9) is the treasure room (isTreasureLevel, /treasure0.gc): its timer runs; the treasure
    // ('$', 100 each) the hero walks over counts as the room's bonus, not as score; reaching the exit (10,8) in time
    // shows "Level complete" with that bonus and adds it to the score; OK goes on to level 11 (a normal map). Warrior.
    @Test
    public void treasureRoomBonusAtTheExit() throws Exception {
        GameHarness g = newGame(RIGHT, 2, false);
        assertEquals(2, hero()[3]);
        // Some score to add the bonus to: the key at (3,3) (100), taken on the way from the start (1,1).
        final int[] h = hero();
        assertTrue(holdUntil(g, DOWN, 20, () -> h[1] >= Level.tileToPixelY(3)));
        assertTrue(holdUntil(g, RIGHT, 20, () -> Level.getKeyCount() == 1));
        int score = Level.getScore();
        assertTrue(score > 0);
        set(Level.class, "level", 8); // playing nine levels would be long: the exit on screen is still walked out of
        place(12, 14); // put above the exit (12,15) by reflection (walking there would be long); it steps down into it
        holdUntil(g, DOWN, 20, () -> state() != 6);
        assertTrue(g.stepUntilState(10, 200));
        assertEquals(9, Level.getLevel());
        assertTrue(Level.isTreasureLevel());
        assertEquals(56, Level.getCellCode(10, 8));
        g.press(FIRE);
        assertTrue(g.stepUntilState(6, 20));
        // The treasure room also starts the hero at tile (1,1).
        assertEquals(Level.tileToPixelX(1), h[0]);
        assertEquals(Level.tileToPixelY(1), h[1]);
        assertEquals(score, Level.getScore());
        int all = treasures();
        assertEquals(0, Level.getBonusValue());
        int t = Level.getTimeLeft();
        g.step(5);
        assertTrue(Level.getTimeLeft() < t);
        // From the start (1,1) down the free first column to row 8, then east along it: over the treasure at
        // (3,8), (5,8) and (7,8) into the exit at (10,8).
        assertTrue(holdUntil(g, DOWN, 80, () -> h[1] >= Level.tileToPixelY(8)));
        assertEquals(all, treasures());
        // Stops at column 8: past (7,8), short of the exit at (10,8).
        assertTrue(holdUntil(g, RIGHT, 40, () -> Level.tileXFromPixel(h[0]) >= 8));
        int taken = all - treasures();
        assertEquals(3, taken);
        assertEquals(taken * 100, Level.getBonusValue());
        assertEquals(score, Level.getScore()); // counted as the bonus, not yet as score
        assertTrue(holdUntil(g, RIGHT, 40, () -> state() != 6));
        // State 11 is "Level complete". It shows menu 2, and label 152 holds the bonus.
        assertTrue(g.stepUntilState(11, 60));
        assertTrue(Level.getTimeLeft() > 0);
        assertEquals(2, get(MenuScreen.class, "menuId"));
        assertEquals("Bonus: " + taken * 100, label(152, 0));
        assertEquals(score + taken * 100, Level.getScore());
        g.press(FIRE);
        assertTrue(g.stepUntilState(10, 200));
        assertEquals(10, Level.getLevel());
        assertTrue(!Level.isTreasureLevel());
    }
}
