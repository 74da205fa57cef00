/*
 * Simulates one level frame by frame: a squad of hero units, a pool of 25 enemy slots, 12 player
 * shells and 20 enemy or effect bullets, each kept as a plain int array whose indices hold
 * position, type, mode, animation and timers. update moves units from key bits, updateEnemies runs
 * each active enemy's behaviour, and updateProjectiles moves shots and resolves hits on units,
 * enemies, tiles and items. Occupancy and reservation grids covering the visible cells are rebuilt
 * each frame and shared by unit and enemy path choices. loadStats and init steps 17, 24 and 31, in
 * that order, must run before any update.
 */
package unnamed;

/**
 * All state is static, so one level runs at a time and every method works on the same shared
 * arrays.
 */
public final class GameLogic {
    /**
     * Player stat table; statsRow picks the row. Columns read here are 0 max health, 1/2 speed
     * without/with powerup bit 1, 3 shot damage, 4 power against generator cells, 5/6 shot speed
     * without/with bit 4, 7 magic power, 8 generator magic, 9 melee damage, 10 dig power, and
     * 11/12 the percentage removed from incoming damage without/with bit 0x20.
     */
    public static short[][] playerStats;
    /**
     * Enemy stat table addressed by enemyStatsRow; columns read here are 0 max health, 1 speed, 2
     * contact damage, 3 shot damage, 4 score per hit, 5 reward and 6 score on kill.
     */
    private static short[][] enemyStats;
    /**
     * Enemies near the moving unit, gathered by moveUnit on each call (at most 10) so the per-step
     * contact tests only scan this short list; candidateCount is its length.
     */
    private static int[] candidates;
    private static int candidateCount;
    /**
     * Squad rows shared with the caller through setUnits. Each row has 16 ints: 0/1 pixel x,y, 2
     * facing direction, 3 type, 4 mode (0 key control, 1 shooting, 2 melee or digging, 3
     * following), 5 animation, 6 frame, 7 health, 8/9 current target pixel, 10 melee victim enemy
     * slot, 11 powerup bits, 12/13 formation goal pixel, 14 fire cooldown, 15 follow tick count.
     * Row 0 is the leader, read from the keys.
     */
    private static int[][] units;
    /**
     * Frame counter for the periodic arcade drain and squad regeneration; it is reset to 0 each
     * time it passes 40, so those run every 41 frames.
     */
    private static int healthTickTimer;
    /**
     * Leader health at the last snapshot and frames since then; update compares them every 161
     * frames to play a warning after a large loss.
     */
    private static int lastHealth;
    private static int snapshotTicks;
    /**
     * Turn state that readDirection carries between frames; resetInput clears it.
     */
    private static int lastDirection;
    private static int directionRepeat;
    /**
     * Follower layout, 0 or 1, selecting the offsets used in update; chosen in init step 31 and
     * set back to 0 when a type-7 enemy finishes dying.
     */
    private static int formation;
    /**
     * Slowest speed in the squad, computed in init step 31; moveUnit uses it in place of each
     * unit's own speed during stage start and end so the squad stays together.
     */
    private static int squadSpeed;
    /**
     * Rotation in angle units (512 per turn) added to every follower offset; non-zero only at
     * squad stage end while the boss slot holds type 7 or 8, so the formation turns toward it.
     */
    private static int formationAngle;
    /**
     * Enemy slots, 25 rows of 13 ints: 0/1 pixel x,y, 2 direction, 3 type (-1 marks a free slot),
     * 4 mode, 5 animation, 6 frame, 7 health, 8/9 target pixel, 10 victim unit, 11 level, 12 a
     * timer with extra uses (type 5 packs its growth step and drained damage there, type 6 keeps
     * the cell code it drops).
     */
    private static int[][] enemies;
    /**
     * Slot returned by the last allocateEnemy; the next search begins just after it.
     */
    private static int enemyCursor;
    /**
     * Slots handled this frame, filled by collectActiveEnemies; activeCount entries are valid, and
     * activeCapacity caps the list at the visible cell count or 25.
     */
    private static int[] activeEnemies;
    private static int activeCount;
    private static int activeCapacity;
    /**
     * Grids with one cell per visible tile, indexed through toCellRow and toCellColumn:
     * blockedGrid holds view edges and cells reserved as enemy targets, unitTargetGrid cells
     * reserved by unit targets, and enemyGrid and unitGrid the slot standing in each cell or -1.
     */
    private static boolean[][] blockedGrid;
    private static boolean[][] unitTargetGrid;
    private static int[][] enemyGrid;
    private static int[][] unitGrid;
    /**
     * Enemy slot treated as the multi-part boss; the head and segment getters read its position.
     */
    private static int bossSlot;
    /**
     * Boss frame counter; setEnemyMode sets it negative as a wait, and the idle and recovery modes
     * act once it climbs back to 0. Death mode 18 also uses it as its timeline.
     */
    private static int bossTimer;
    /**
     * Frames left before the boss enrages, armed by startEnrage; when it reaches 0 enraged is set
     * and setEnemyMode turns every request except 18 into 17.
     */
    private static int enrageTimer;
    private static boolean enraged;
    /**
     * Ground slam state: slamX is the boss x when the body hit frame fired, slamTicks counts
     * frames since then and schedules blasts at 20, 22 and 24, and slamHit records that a slam
     * blast already hurt a unit so the later ones skip damage.
     */
    private static int slamX;
    private static int slamTicks;
    private static boolean slamHit;
    /**
     * Shots fired so far and shots allowed in a boss head burst (modes 13 and 15).
     */
    private static int burstCount;
    private static int burstLimit;
    /**
     * Boss animation ids and frame counters read by the view; setBackBodyAnim and setFrontBodyAnim
     * reset bodyFrame only when the id changes.
     */
    private static int headAnim;
    private static int backBodyAnim;
    private static int frontBodyAnim;
    private static int headFrame;
    private static int bodyFrame;
    /**
     * Frames the boss has been updated, exposed by getAgeTicks.
     */
    private static int ageTicks;
    /**
     * Neck offset of the head from the boss body, derived from neckAngle with length 192, plus a
     * vertical bob added to head y.
     */
    private static int neckX;
    private static int neckY;
    private static int headBobY;
    /**
     * Current and target sway offsets; the current ones ease 3 pixels a frame toward the targets
     * within -32..32.
     */
    private static int swayX;
    private static int swayTargetX;
    private static int swayY;
    private static int swayTargetY;
    /**
     * Neck direction in angle units, kept within 220..292 while idle and set to 256 by init.
     */
    private static int neckAngle;
    /**
     * Direction the head faces (1, 2 or 3 from updateHeadFacing, or toward the player in mode 1);
     * tilt eases toward that direction's angle by 21 units per frame.
     */
    private static int headFacing;
    private static int tilt;
    /**
     * Seven (x, y) pairs of neck segment offsets from the boss position, rewritten every boss
     * frame.
     */
    private static int[] segments;
    /**
     * Leader's trail for the thief enemy, each entry tileX << 16 | tileY; the thief has passed
     * entries up to waypointStart, and waypointEnd is one past the newest. noWaypoints stops
     * recording.
     */
    private static int[] waypoints;
    private static boolean noWaypoints;
    /**
     * Frames the hidden thief waits before it appears.
     */
    private static int spawnTimer;
    private static int waypointEnd;
    private static int waypointStart;
    /**
     * Follower tile paths, one per unit slot plus slot 4 as scratch: index 0 holds the entry
     * count, 1 the current entry, 2 is cleared with them, and tile pairs start at index 3.
     */
    private static int[][] paths;
    /**
     * Pixels a straight shot moves between hit tests, so a fast shot can't pass a unit or tile
     * between frames.
     */
    private static int stepSize = 2;
    /**
     * Projectile pools, 11 ints each: 0/1 pixel position, 2 kind (-1 free), 3 damage, 4 direction,
     * 5 speed, 6 frame (-1 skips the next update), 7 owner (enemy slot if 0 or more, -(unit+1) for
     * a unit), 8/9 target point, 10 exact angle for aimed shots. Shells are player shots; bullets
     * are enemy shots and effects.
     */
    private static int[][] bullets;
    private static int[][] shells;
    /**
     * Slots last handed out by the shot allocators; each search starts after them.
     */
    private static int bulletCursor;
    private static int shellCursor;
    /**
     * Sizes read by getGrowthStep, indexed by a type-5 enemy's step 0..7.
     */
    private static int[] growthSteps = {1, 2, 1, 4, 2, 6, 2, 8};

    /**
     * Must run before createUnit, spawnEnemy or any stat lookup, since they all index these
     * tables.
     */
    public static void loadStats() {
        playerStats = Resources.loadTable("/playerstats.bin", 13);
        enemyStats = Resources.loadTable("/enemystats.bin", 7);
    }

    /**
     * Also drops the squad reference, so unit accessors fail until setUnits runs again.
     */
    public static void releaseStats() {
        playerStats = null;
        enemyStats = null;
        units = null;
    }

    /**
     * With directionRepeat at 0, the next held turn key rotates on its first frame.
     */
    public static void resetInput() {
        lastDirection = -1;
        directionRepeat = 0;
    }

    /**
     * Only a change restarts the frame, so calling this every frame with the same id lets the
     * animation keep playing.
     */
    private static void setAnim(int[] entity, int anim) {
        if (entity[5] != anim) {
            entity[5] = anim;
            entity[6] = 0;
        }
    }

    public static void setEntityHealth(int[] entity, int health) {
        entity[7] = health;
    }

    /**
     * Exact equality is reachable because moveToward snaps onto the target when a step would
     * overshoot it.
     */
    private static boolean atTarget(int[] entity) {
        return entity[0] == entity[8] && entity[1] == entity[9];
    }

    // Moves the entity toward its target by up to the given distance; returns the distance covered.
    private static int moveToward(int[] entity, int distance) {
        int moved = distance;
        int x = entity[0];
        int y = entity[1];
        int goalX = entity[8];
        int goalY = entity[9];
        int dx = Level.deltaX(goalX, x);
        int dy = Level.deltaY(goalY, y);
        // The products are shifted right 16 bits, so sine and cosine act as fixed-point fractions
        // of distance; x grows with the sine and y with the cosine of the same angle.
        int angle = MathUtil.atan2(dx, dy);
        int newX = x + (MathUtil.sin(angle) * distance >> 16);
        int newY = y + (MathUtil.cos(angle) * distance >> 16);
        int dxAfter = Level.deltaX(goalX, newX);
        int dyAfter = Level.deltaY(goalY, newY);
        // A sign change on any axis means the step crossed the goal; the entity is snapped there
        // and the true gap returned so callers can spend the rest of their budget. Example: goal
        // 10 pixels along +x, distance 32 gives dxAfter -22, so it lands on the goal and 10 is
        // returned.
        if (dx >= 0 && dxAfter < 0 || dx <= 0 && dxAfter > 0 || dy >= 0 && dyAfter < 0 || dy <= 0 && dyAfter > 0) {
            newX = goalX;
            newY = goalY;
            moved = MathUtil.sqrt(dx * dx + dy * dy, false);
        }
        entity[0] = Level.wrapX(newX);
        entity[1] = Level.wrapY(newY);
        return moved;
    }

    /**
     * The caller's array is stored, not copied, so both sides see the same rows.
     */
    public static void setUnits(int[][] squad) {
        units = squad;
    }

    /**
     * Squad mode only. Rotates units, their shells and their paths one place down so unit 1
     * becomes leader and the old leader goes last; with getUnitCount() at 1 the loop runs zero
     * times and nothing moves.
     */
    public static void switchLeader() {
        if (Level.isSquadMode()) {
            // The old leader stops obeying keys: mode 0 becomes follow mode, its path is emptied
            // and its target set to its own tile centre so it starts following from where it
            // stands.
            if (units[0][4] == 0) {
                setUnitMode(0, 3);
            }
            clearPath(0);
            setUnitTargetX(0, Level.tileToPixelX(Level.tileXFromPixel(units[0][0])));
            setUnitTargetY(0, Level.tileToPixelY(Level.tileYFromPixel(units[0][1])));
            int[] leader = units[0];
            int[] leaderShell = shells[0];
            int[] leaderPath = paths[0];
            for (int i = 0; i + 1 < getUnitCount(); i++) {
                units[i] = units[i + 1];
                shells[i] = shells[i + 1];
                paths[i] = paths[i + 1];
            }
            units[getUnitCount() - 1] = leader;
            shells[getUnitCount() - 1] = leaderShell;
            paths[getUnitCount() - 1] = leaderPath;
            // The new leader arrives in follow mode and needs mode 0 to read keys; the health
            // snapshot is retaken so the loss warning compares the same unit.
            if (units[0][4] == 3) {
                setUnitMode(0, 0);
            }
            Level.playHeroVoice(units[0][3]);
            snapshotHealth();
            LevelView.requestPanelRedraw();
        }
    }

    /**
     * Four units exist only during stage start or stage end; at every other time only row 0 is
     * simulated, so all squad loops touch the leader alone.
     */
    public static int getUnitCount() {
        if (!Level.isStageStart() && !Level.isStageEnd()) {
            return 1;
        }
        return 4;
    }

    public static int getUnitX(int unit) {
        return units[unit][0];
    }

    /**
     * Positions are wrapped when stored so movement across the map edge comes back on the other
     * side.
     */
    private static void setUnitX(int unit, int x) {
        units[unit][0] = Level.wrapX(x);
    }

    public static int getLeaderTileX() {
        return Level.tileXFromPixel(units[0][0]);
    }

    public static int getUnitY(int unit) {
        return units[unit][1];
    }

    private static void setUnitY(int unit, int y) {
        units[unit][1] = Level.wrapY(y);
    }

    public static int getLeaderTileY() {
        return Level.tileYFromPixel(units[0][1]);
    }

    public static int getUnitDirection(int unit) {
        return units[unit][2];
    }

    private static void setUnitDirection(int unit, int direction) {
        units[unit][2] = direction;
    }

    public static int getUnitType(int unit) {
        return units[unit][3];
    }

    public static int getUnitAnim(int unit) {
        return units[unit][5];
    }

    public static void setUnitAnim(int unit, int anim) {
        if (units[unit][5] != anim) {
            setAnim(units[unit], anim);
            units[unit][6] = 0;
        }
    }

    public static int getUnitFrame(int unit) {
        return units[unit][6];
    }

    public static void setUnitFrame(int unit, int frame) {
        units[unit][6] = frame;
    }

    public static int getUnitHealth(int unit) {
        return units[unit][7];
    }

    public static void setUnitHealth(int unit, int health) {
        units[unit][7] = health;
    }

    private static int getUnitTargetX(int unit) {
        return units[unit][8];
    }

    private static void setUnitTargetX(int unit, int x) {
        units[unit][8] = x;
    }

    private static int getUnitTargetY(int unit) {
        return units[unit][9];
    }

    private static void setUnitTargetY(int unit, int y) {
        units[unit][9] = y;
    }

    private static void setUnitVictim(int unit, int enemy) {
        units[unit][10] = enemy;
    }

    public static int getUnitPowerups(int unit) {
        return units[unit][11];
    }

    /**
     * Flags are ORed in, so collecting the same powerup twice changes nothing more; the panel is
     * redrawn to show it.
     */
    public static void addUnitPowerup(int unit, int flag) {
        units[unit][11] |= flag;
        LevelView.requestPanelRedraw();
    }

    private static int getUnitGoalX(int unit) {
        return units[unit][12];
    }

    private static int getUnitGoalY(int unit) {
        return units[unit][13];
    }

    private static int getUnitCooldown(int unit) {
        return units[unit][14];
    }

    private static void setUnitCooldown(int unit, int cooldown) {
        units[unit][14] = cooldown;
    }

    private static int getUnitFollowTicks(int unit) {
        return units[unit][15];
    }

    /**
     * Squad and arena modes use a second block of four rows, so type 2 reads row 2 normally and
     * row 6 there.
     */
    private static int statsRow(int type) {
        if (!Level.isSquadMode() && !Level.isArenaMode()) {
            return type;
        }
        return type + 4;
    }

    private static int getUnitSpeed(int unit) {
        // Powerup bit 1 switches to the faster column 2.
        return playerStats[statsRow(units[unit][3])][(getUnitPowerups(unit) & 1) != 0 ? 2 : 1];
    }

    /**
     * Frames between shots per type in squad and arena modes; it is also how many follow ticks a
     * follower needs before aimAtNearbyEnemy may shoot. Unknown types give 0, no delay.
     */
    private static int getFireDelay(int unit) {
        switch (units[unit][3]) {
            case 0:
                return 13;
            case 1:
                return 24;
            case 2:
                return 24;
            case 3:
                return 22;
            default:
                return 0;
        }
    }

    public static int getMagicPower(int unit) {
        // Powerup bit 8 adds one point.
        return playerStats[statsRow(units[unit][3])][7] + ((getUnitPowerups(unit) & 8) != 0 ? 1 : 0);
    }

    public static int getGeneratorMagic(int unit) {
        int value = playerStats[statsRow(units[unit][3])][8];
        // The bit-8 bonus applies only when the base value is positive, so a type without this
        // value stays at 0; dig power below follows the same rule with bit 0x10.
        if (value > 0 && (getUnitPowerups(unit) & 8) != 0) {
            value++;
        }
        return value;
    }

    private static int getUnitDigPower(int unit) {
        int value = playerStats[statsRow(units[unit][3])][10];
        if (value > 0 && (getUnitPowerups(unit) & 0x10) != 0) {
            value++;
        }
        return value;
    }

    public static int getUnitMaxHealth(int unit) {
        return playerStats[statsRow(units[unit][3])][0];
    }

    /**
     * -1 picks the default mode: 0 for the leader, 3 for a follower. The change test runs before
     * -1 is resolved, so a -1 request always runs and sets animation 0 even when the unit already
     * has that mode.
     */
    private static void setUnitMode(int unit, int mode) {
        if (units[unit][4] != mode) {
            int anim = 0;
            if (mode == -1) {
                mode = unit == 0 ? 0 : 3;
            }
            switch (mode) {
                // Setting animation 0 first makes the following setUnitAnim restart the shooting
                // (3) or hitting (2) animation from frame 0 even if it was playing, since the
                // hit-frame and done checks count from that start.
                case 1:
                    setUnitAnim(unit, 0);
                    anim = 3;
                    Level.resetIdle();
                    break;
                case 2:
                    setUnitAnim(unit, 0);
                    anim = 2;
                    Level.resetIdle();
                    break;
                default:
                    break;
            }
            units[unit][4] = mode;
            setUnitAnim(unit, anim);
        }
    }

    /**
     * Starts a new 161-frame window over which update measures the leader's health loss.
     */
    private static void snapshotHealth() {
        lastHealth = getUnitHealth(0);
        snapshotTicks = 0;
    }

    /**
     * Returns the damage figure used, or 0 when the unit is immune: any squad follower, a
     * powered-up squad unit of type 1, or anyone while global invulnerability holds. The value
     * returned is the computed damage, not the health actually lost after the floor clamp.
     */
    private static int damageUnit(int unit, int damage, boolean piercing, boolean blast, boolean withSound) {
        if (Level.isSquadMode() && (unit != 0 || Level.isPoweredUp() && units[unit][3] == 1) || Level.isInvulnerable()) {
            return 0;
        }
        if (!piercing) {
            // Armour: the unit takes (100 - column 11 or 12) percent, rounded to nearest; column
            // 25 and damage 10 give (75*10+50)/100 = 8. With bit 0x20, when rounding left the
            // damage unchanged one point is still removed, so 95 percent of 4 rounds to 4 and 3 is
            // dealt.
            int taken = 100 - playerStats[statsRow(units[unit][3])][(getUnitPowerups(unit) & 0x20) != 0 ? 12 : 11];
            // A squad type-1 unit takes exactly half of a blast regardless of armour.
            if (Level.isSquadMode() && units[unit][3] == 1 && blast) {
                taken = 50;
            }
            int reduced = (taken * damage + 50) / 100;
            if ((getUnitPowerups(unit) & 0x20) != 0 && damage == reduced) {
                damage--;
            } else {
                damage = reduced;
            }
        }
        // In the tutorial health stops at 10, so damage here can't bring it to the 0 that update
        // treats as death.
        int floor = 0;
        if (Level.isTutorial()) {
            floor = 10;
        }
        int before = getUnitHealth(unit);
        setUnitHealth(unit, MathUtil.max(getUnitHealth(unit) - damage, floor));
        // The warning plays only when this hit crosses 20 percent of max health; with max 500, 120
        // to 90 plays it and 90 to 60 doesn't. With both sounds loaded a coin flip picks one;
        // otherwise 9 plays if only it is loaded and 10 if 9 isn't.
        int low = getUnitMaxHealth(unit) * 20 / 100;
        if (before > low && getUnitHealth(unit) <= low) {
            if (GameEngine.isSoundLoaded(9) && (!GameEngine.isSoundLoaded(10) || MathUtil.randomBelow(2) == 0)) {
                GameEngine.playSound(9);
            } else {
                GameEngine.playSound(10);
            }
        }
        if (withSound) {
            // The hurt sound depends on unit type: 17 for type 1, 16 for the rest.
            if (units[unit][3] == 1) {
                GameEngine.playSound(17);
            } else {
                GameEngine.playSound(16);
            }
        }
        LevelView.requestPanelRedraw();
        return damage;
    }

    public static void healAll() {
        for (int unit = 0; unit < getUnitCount(); unit++) {
            setUnitHealth(unit, getUnitMaxHealth(unit));
        }
    }

    public static void healUnit(int unit, int amount) {
        // Arcade mode lets health climb past the maximum; other modes cap at getUnitMaxHealth.
        if (Level.isArcadeMode()) {
            setUnitHealth(unit, getUnitHealth(unit) + amount);
        } else {
            setUnitHealth(unit, MathUtil.min(getUnitHealth(unit) + amount, getUnitMaxHealth(unit)));
        }
        LevelView.requestPanelRedraw();
    }

    /**
     * Stores the target as the tile centre and, when no direction is given and the unit isn't
     * already there, faces it. Angles come from atan2(dx, -dy), where 0 points to -y and 128 to
     * +x; directions run 0..7 with 0 as +x, 2 as +y, 4 as -x and 6 as -y. The target cell is
     * marked in unitTargetGrid.
     */
    private static void setUnitTarget(int unit, int tileX, int tileY, int direction) {
        setUnitTargetX(unit, Level.tileToPixelX(tileX));
        setUnitTargetY(unit, Level.tileToPixelY(tileY));
        if (direction == -1 && (units[unit][0] != getUnitTargetX(unit) || units[unit][1] != getUnitTargetY(unit))) {
            direction = MathUtil.angleToDir(MathUtil.atan2(Level.deltaX(getUnitTargetX(unit), units[unit][0]),
                    -Level.deltaY(getUnitTargetY(unit), units[unit][1])));
        }
        if (direction != -1) {
            setUnitDirection(unit, direction);
        }
        markUnitCell(tileX, tileY);
    }

    /**
     * Other fields start at 0, so the unit is at pixel (0, 0) in mode 0 facing direction 0 until
     * placeUnit runs.
     */
    public static int[] createUnit(int type) {
        int[] unit = new int[16];
        unit[3] = type;
        unit[7] = playerStats[statsRow(type)][0];
        return unit;
    }

    /**
     * Position and target snap to the tile centre. The spawn effect is a kind-10 bullet, which
     * updateProjectile only animates and frees once its animation ends; with the bullet pool full
     * it is skipped.
     */
    public static void placeUnit(int unit, int tileX, int tileY, int direction) {
        setUnitX(unit, Level.tileToPixelX(tileX));
        setUnitY(unit, Level.tileToPixelY(tileY));
        setUnitTarget(unit, tileX, tileY, direction);
        setUnitMode(unit, -1);
        int[] effect = allocateBullet();
        if (effect != null) {
            effect[0] = units[unit][0];
            effect[1] = units[unit][1];
            effect[2] = 10;
            effect[6] = 0;
        }
    }

    /**
     * Runs one squad frame: timers, periodic health changes, grid rebuild, the bomb key, then each
     * unit's mode. The grids are rebuilt before any unit moves because following and the sight
     * scan read unitGrid.
     */
    public static void update(int keys, int pressed) {
        healthTickTimer++;
        snapshotTicks++;
        if (Level.isArcadeMode()) {
            // Arcade drain: one point every 41 frames, piercing and silent, so armour doesn't
            // absorb it.
            if (healthTickTimer > 40) {
                healthTickTimer = 0;
                damageUnit(0, 1, true, false, false);
            }
        } else if (Level.isSquadMode()) {
            // Followers regain 1 percent of max health every 41 frames (integer division, so a
            // maximum under 100 regains nothing); the leader is skipped.
            if (healthTickTimer > 40) {
                healthTickTimer = 0;
                for (int unit = 0; unit < getUnitCount(); unit++) {
                    if (unit != 0) {
                        healUnit(unit, getUnitMaxHealth(unit) / 100);
                    }
                }
            }
            // At stage end with a type 7 or 8 in the boss slot, the angle from leader to boss
            // rotates the whole formation; otherwise it stays unrotated.
            if (Level.isStageEnd()) {
                if (enemies[bossSlot][3] != 7 && enemies[bossSlot][3] != 8) {
                    formationAngle = 0;
                } else {
                    formationAngle = MathUtil.atan2(Level.deltaX(enemies[bossSlot][0], units[0][0]), -Level.deltaY(enemies[bossSlot][1], units[0][1]));
                }
            } else {
                formationAngle = 0;
            }
        }
        // Every 161 frames outside stage end, a drop larger than 200 (arcade) or 100 (other modes)
        // since the last snapshot plays sound 13; 520 down to 400 in arcade is 120 and stays
        // silent.
        if (!Level.isStageEnd() && snapshotTicks > 160) {
            int threshold = Level.isArcadeMode() ? 200 : 100;
            if (lastHealth - getUnitHealth(0) > threshold) {
                GameEngine.playSound(13);
            }
            snapshotHealth();
        }
        // Unit occupancy and target marks are rebuilt from nothing each frame; a unit outside the
        // visible grid is simply not recorded.
        for (int row = 0; row < LevelView.getRowCount(); row++) {
            for (int col = 0; col < LevelView.getColCount(); col++) {
                unitTargetGrid[row][col] = false;
                unitGrid[row][col] = -1;
            }
        }
        for (int unit = 0; unit < getUnitCount(); unit++) {
            int tileX = Level.tileXFromPixel(units[unit][0]);
            int tileY = Level.tileYFromPixel(units[unit][1]);
            int row = toCellRow(tileY);
            int col = toCellColumn(tileX);
            if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
                unitGrid[row][col] = unit;
            }
            // Followers' current targets are marked again each frame; the leader's is marked only
            // when setUnitTarget runs.
            if (unit != 0) {
                markUnitCell(Level.tileXFromPixel(getUnitTargetX(unit)), Level.tileYFromPixel(getUnitTargetY(unit)));
            }
        }
        // Bit 0x80 of pressed uses a bomb when one is held; otherwise message 23 is shown.
        if ((pressed & 0x80) != 0) {
            Level.resetIdle();
            if (Level.getBombCount() > 0) {
                Level.detonateBomb(0, false);
                Level.setBombCount(Level.getBombCount() - 1);
            } else {
                Level.showMessage(23);
            }
        }
        for (int unit = 0; unit < getUnitCount(); unit++) {
            // The frame advances before the mode runs, so hit-frame checks see this frame's count.
            setUnitFrame(unit, getUnitFrame(unit) + 1);
            int oldX = units[unit][0];
            int oldY = units[unit][1];
            // The leader's facing follows the keys every frame whatever its mode; in mode 0
            // handleMovement reads the keys a second time.
            if (unit == 0) {
                readDirection(unit, keys);
            }
            // Cooldowns count down only in squad and arena modes; elsewhere tryFire gates on the
            // previous shell instead.
            if (Level.isSquadMode() || Level.isArenaMode()) {
                setUnitCooldown(unit, getUnitCooldown(unit) - 1);
            }
            switch (units[unit][4]) {
                case 0:
                    // Walking animation is set first, and handleMovement falls back to idle if the
                    // unit didn't move. Firing uses key bits 0x50 or auto fire, and sound 5 plays
                    // only when a shell actually left.
                    setUnitAnim(unit, 1);
                    handleMovement(unit, keys);
                    if ((Level.isAutoFire() || (keys & 0x50) != 0) && tryFire(unit, units[unit][2])) {
                        GameEngine.playSound(5);
                    }
                    break;
                case 1:
                    // Only the leader may keep moving while its shooting animation plays; the mode
                    // ends when the view reports that animation done.
                    if (unit == 0) {
                        handleMovement(unit, keys);
                    }
                    if (LevelView.isHeroAnimDone(unit)) {
                        setUnitMode(unit, -1);
                    }
                    break;
                case 2:
                    // The blow lands on the hero animation's hit frame, only if the victim slot
                    // still holds an enemy within 85 pixels (112 for type 7). Type 5 grows
                    // instead; others give kill score (column 6) and take melee column 9 plus 1
                    // with powerup 0x10.
                    if (LevelView.isHeroHitFrame(unit)) {
                        int victim = units[unit][10];
                        if (enemies[victim][3] != -1) {
                            int distance = Level.distanceSquared(enemies[victim][0], enemies[victim][1], units[unit][0], units[unit][1]);
                            int reach;
                            switch (enemies[victim][3]) {
                                case 7:
                                    reach = 12544;
                                    break;
                                default:
                                    reach = 7225;
                                    break;
                            }
                            if (distance < reach) {
                                if (enemies[victim][3] == 5) {
                                    growEnemy(victim);
                                } else {
                                    Level.addScore(getEnemyScore(victim));
                                    damageEnemy(victim, playerStats[statsRow(units[unit][3])][9]
                                            + ((getUnitPowerups(unit) & 0x10) != 0 ? 1 : 0));
                                }
                            }
                        }
                    }
                    if (LevelView.isHeroAnimDone(unit)) {
                        setUnitMode(unit, -1);
                    }
                    break;
                case 3: {
                    // Follower: keep position in the formation around the leader
                    int offsetAngle = 0;
                    int radius = 256;
                    // Offsets are angles (0 toward -y, 128 +x, 256 +y) with radii halved below.
                    // Formation 0 puts unit 1 at 320 (between +y and -x), unit 2 at 192 (between
                    // +x and +y) and unit 3 straight along +y at 362; formation 1 uses radius 180
                    // for the first two and 360 for unit 3 at 320.
                    switch (formation) {
                        case 0:
                            if (unit == 1) {
                                offsetAngle = 320;
                                break;
                            }
                            if (unit == 2) {
                                offsetAngle = 192;
                                break;
                            }
                            if (unit == 3) {
                                offsetAngle = 256;
                                radius = 362;
                            }
                            break;
                        case 1:
                            radius = 180;
                            if (unit == 1) {
                                offsetAngle = 320;
                                break;
                            }
                            if (unit == 2) {
                                offsetAngle = 192;
                                break;
                            }
                            if (unit == 3) {
                                offsetAngle = 320;
                                radius = 360;
                            }
                            break;
                        default:
                            break;
                    }
                    int angle = offsetAngle + formationAngle;
                    // radius << 7 >> 8 halves the radius: 256 becomes 128 pixels and 362 becomes
                    // 181.
                    int distance = radius << 7 >> 8;
                    int goalX = units[0][0] + (MathUtil.sin(angle) * distance >> 16);
                    int goalY = units[0][1] - (MathUtil.cos(angle) * distance >> 16);
                    // The goal follows the leader each frame and is snapped to a tile centre, so
                    // followers settle on tile centres.
                    units[unit][12] = Level.tileToPixelX(Level.tileXFromPixel(goalX));
                    units[unit][13] = Level.tileToPixelY(Level.tileYFromPixel(goalY));
                    // Follow ticks only grow; aimAtNearbyEnemy waits until they reach the fire
                    // delay.
                    units[unit][15] = getUnitFollowTicks(unit) + 1;
                    // On its goal the follower scans for enemies; otherwise it walks, a quarter
                    // faster when more than 256 pixels away (65536 is 256 squared).
                    if (units[unit][0] == getUnitGoalX(unit) && units[unit][1] == getUnitGoalY(unit)) {
                        aimAtNearbyEnemy(unit);
                    } else {
                        setUnitAnim(unit, 1);
                        int speed = getUnitSpeed(unit);
                        int dx = units[unit][0] - getUnitGoalX(unit);
                        int dy = units[unit][1] - getUnitGoalY(unit);
                        if (dx * dx + dy * dy > 65536) {
                            speed = speed * 5 / 4;
                        }
                        moveUnit(unit, units[unit][2], speed);
                    }
                    // A follower that didn't move shows the idle animation, whether it arrived or
                    // was blocked.
                    if (units[unit][0] == oldX && units[unit][1] == oldY) {
                        setUnitAnim(unit, 0);
                    }
                    break;
                }
                default:
                    break;
            }
            // Any squad member at 0 or less requests level state 2, tested per unit each frame.
            if (getUnitHealth(unit) <= 0) {
                Level.requestState(2);
            }
        }
    }

    /**
     * Moves the unit one step in the key direction, then touches tiles at the corners of a
     * 32-pixel box on its leading sides: two corners for straight moves, three for diagonals. The
     * tile the unit ends on is appended to the thief trail.
     */
    private static void handleMovement(int unit, int keys) {
        int oldX = units[unit][0];
        int oldY = units[unit][1];
        int direction = readDirection(unit, keys);
        if (direction != -1) {
            moveUnit(unit, direction, getUnitSpeed(unit));
            int left = units[unit][0] - 16;
            int right = units[unit][0] + 16;
            int top = units[unit][1] - 16;
            int bottom = units[unit][1] + 16;
            switch (units[unit][2]) {
                case 0:
                    touchTile(unit, right, top);
                    touchTile(unit, right, bottom);
                    break;
                case 1:
                    touchTile(unit, right, top);
                    touchTile(unit, right, bottom);
                    touchTile(unit, left, bottom);
                    break;
                case 2:
                    touchTile(unit, right, bottom);
                    touchTile(unit, left, bottom);
                    break;
                case 3:
                    touchTile(unit, right, bottom);
                    touchTile(unit, left, bottom);
                    touchTile(unit, left, top);
                    break;
                case 4:
                    touchTile(unit, left, bottom);
                    touchTile(unit, left, top);
                    break;
                case 5:
                    touchTile(unit, left, bottom);
                    touchTile(unit, left, top);
                    touchTile(unit, right, top);
                    break;
                case 6:
                    touchTile(unit, left, top);
                    touchTile(unit, right, top);
                    break;
                case 7:
                    touchTile(unit, left, top);
                    touchTile(unit, right, top);
                    touchTile(unit, right, bottom);
                    break;
                default:
                    break;
            }
            recordWaypoint(Level.tileXFromPixel(units[unit][0]), Level.tileYFromPixel(units[unit][1]));
        }
        // A unit set to walk that ended where it started shows the idle animation.
        if (units[unit][5] == 1 && units[unit][0] == oldX && units[unit][1] == oldY) {
            setUnitAnim(unit, 0);
        }
    }

    /**
     * Applies the tile at a pixel point to the unit. Doors are never cleared here; every other
     * code is cleared after its case unless the case sets remove to false, so codes without a case
     * are cleared as well. collected only decides whether pickup sound 14 plays.
     */
    private static void touchTile(int unit, int px, int py) {
        int tileX = Level.tileXFromPixel(px);
        int tileY = Level.tileYFromPixel(py);
        int tile = Level.getCellCode(tileX, tileY);
        boolean remove = !Level.isDoor(tile);
        boolean collected = false;
        switch (tile) {
            // These request state 4 and snap the unit onto the tile; 57 and 58 also select level 2
            // or 6.
            case 56:
            case 57:
            case 58:
                remove = false;
                Level.requestState(4);
                setUnitX(unit, Level.tileToPixelX(tileX));
                setUnitY(unit, Level.tileToPixelY(tileY));
                if (tile == 57) {
                    Level.setLevel(2);
                    break;
                }
                if (tile == 58) {
                    Level.setLevel(6);
                }
                break;
            // Removes the trap walls and is then cleared itself.
            case 59:
                Level.removeTrapWalls();
                Level.showMessage(20);
                break;
            case 60: {
                // Teleporter: pick a random other teleporter from the nearest ring that has one
                remove = false;
                recordWaypoint(tileX, tileY);
                // Searches square rings of growing radius and counts code-60 tiles with a free
                // orthogonal neighbour; the own tile never lies on a ring. Each step visits one
                // cell per side, with 2·ring steps per side, so ring 1 covers its 8 cells. The
                // search widens until it finds one, so a level needs a second qualifying
                // teleporter.
                int found = 0;
                int ring = 0;
                int left;
                int right;
                int top;
                int bottom;
                do {
                    ring++;
                    left = Level.wrapColumn(tileX - ring);
                    right = Level.wrapColumn(tileX + ring);
                    top = Level.wrapRow(tileY - ring);
                    bottom = Level.wrapRow(tileY + ring);
                    for (int step = 0; step < ring << 1; step++) {
                        int topX = Level.wrapColumn(left + step);
                        int rightY = Level.wrapRow(top + step);
                        int bottomX = Level.wrapColumn(right - step);
                        int leftY = Level.wrapRow(bottom - step);
                        if (Level.getCellCode(topX, top) == 60 && hasFreeNeighbour(topX, top)) {
                            found++;
                        }
                        if (Level.getCellCode(right, rightY) == 60 && hasFreeNeighbour(right, rightY)) {
                            found++;
                        }
                        if (Level.getCellCode(bottomX, bottom) == 60 && hasFreeNeighbour(bottomX, bottom)) {
                            found++;
                        }
                        if (Level.getCellCode(left, leftY) == 60 && hasFreeNeighbour(left, leftY)) {
                            found++;
                        }
                    }
                } while (found == 0);
                // The second pass walks the same cells in the same order, counting pick down at
                // each qualifying one, so it stops on the pick-th match from the first pass.
                int pick = MathUtil.randomBelow(found);
                int destX = tileX;
                int destY = tileY;
                for (int step = 0; step < ring << 1; step++) {
                    int topX = Level.wrapColumn(left + step);
                    int rightY = Level.wrapRow(top + step);
                    int bottomX = Level.wrapColumn(right - step);
                    int leftY = Level.wrapRow(bottom - step);
                    if (Level.getCellCode(topX, top) == 60 && hasFreeNeighbour(topX, top) && pick-- == 0) {
                        destX = topX;
                        destY = top;
                        break;
                    }
                    if (Level.getCellCode(right, rightY) == 60 && hasFreeNeighbour(right, rightY) && pick-- == 0) {
                        destX = right;
                        destY = rightY;
                        break;
                    }
                    if (Level.getCellCode(bottomX, bottom) == 60 && hasFreeNeighbour(bottomX, bottom) && pick-- == 0) {
                        destX = bottomX;
                        destY = bottom;
                        break;
                    }
                    if (Level.getCellCode(left, leftY) == 60 && hasFreeNeighbour(left, leftY) && pick-- == 0) {
                        destX = left;
                        destY = leftY;
                        break;
                    }
                }
                // The destination was chosen for having a free neighbour, so randomBelow gets at
                // least 1. The four checks count exitPick down in the same order as
                // countFreeNeighbours and move the unit onto the chosen neighbour.
                int exitPick = MathUtil.randomBelow(countFreeNeighbours(destX, destY));
                setUnitX(unit, Level.tileToPixelX(destX));
                setUnitY(unit, Level.tileToPixelY(destY));
                if (isFreeForTeleport(Level.prevX(destX), destY) && exitPick-- == 0) {
                    setUnitX(unit, Level.tileToPixelX(Level.prevX(destX)));
                }
                if (isFreeForTeleport(Level.nextX(destX), destY) && exitPick-- == 0) {
                    setUnitX(unit, Level.tileToPixelX(Level.nextX(destX)));
                }
                if (isFreeForTeleport(destX, Level.prevY(destY)) && exitPick-- == 0) {
                    setUnitY(unit, Level.tileToPixelY(Level.prevY(destY)));
                }
                if (isFreeForTeleport(destX, Level.nextY(destY)) && exitPick == 0) {
                    setUnitY(unit, Level.tileToPixelY(Level.nextY(destY)));
                }
                // The first live enemy within 64 pixels of the arrival point is removed with its
                // loot and its kill score added.
                for (int enemy = 0; enemy < 25; enemy++) {
                    if (enemies[enemy][3] != -1
                            && Level.distanceSquared(units[unit][0], units[unit][1], enemies[enemy][0], enemies[enemy][1]) < 4096) {
                        Level.addScore(getEnemyScore(enemy));
                        removeEnemy(enemy, true);
                        break;
                    }
                }
                Level.showMessage(21);
                break;
            }
            case 62:
                remove = false;
                Level.requestState(5);
                break;
            case 63:
                remove = false;
                Level.requestState(6);
                break;
            case 64:
            case 65:
            case 66:
            case 67:
                remove = false;
                // Selects whatever Level links to this cell; the tile stays.
                Level.setSelected(Level.getCellLink(tileX, tileY));
                break;
            case 71:
                remove = false;
                Level.requestState(7);
                break;
            case 72:
                remove = false;
                Level.requestState(8);
                break;
            case 74:
                remove = false;
                Level.requestState(9);
                break;
            // 75 and 76 stay after being pressed; 79 is pressed, reveals the secret area and is
            // cleared.
            case 75:
            case 76:
                remove = false;
                Level.pressSwitch(tileX, tileY);
                break;
            case 79:
                Level.pressSwitch(tileX, tileY);
                Level.revealSecretArea();
                break;
            case 82:
                remove = false;
                break;
            case 92:
                remove = false;
                Level.requestState(12);
                break;
            case 94:
            case 95:
            case 96:
            case 125:
            case 126:
            case 131:
            case 132:
                // Heals 100 (uncapped in arcade mode) and is cleared.
                healUnit(unit, 100);
                Level.showMessageOnce(1, 100);
                collected = true;
                break;
            case 98:
            case 99:
                Level.addScore(100);
                Level.showMessageOnce(0, 100);
                collected = true;
                break;
            case 100:
                // Keys and bombs share a cap of 12 here; at the cap the item stays on the map.
                if (Level.getBombCount() + Level.getKeyCount() < 12) {
                    Level.addScore(100);
                    Level.setKeyCount(Level.getKeyCount() + 1);
                    Level.showMessage(2);
                    collected = true;
                    break;
                }
                remove = false;
                break;
            case 101:
                if (Level.getBombCount() + Level.getKeyCount() < 12) {
                    Level.addScore(100);
                    // Adds up to 3 keys without passing the cap; 5 bombs and 5 keys allow 2.
                    int amount = MathUtil.min(3, 12 - Level.getBombCount() - Level.getKeyCount());
                    Level.setKeyCount(Level.getKeyCount() + amount);
                    Level.showMessage(2);
                    collected = true;
                    break;
                }
                remove = false;
                break;
            case 102:
            case 123:
            case 130:
                // Bombs share the 12 cap with keys in arcade mode, cap at 10 alone in squad mode
                // and are unlimited in arena mode; in any other mode the item stays.
                if (Level.isArcadeMode() && Level.getBombCount() + Level.getKeyCount() < 12
                        || Level.isSquadMode() && Level.getBombCount() < 10 || Level.isArenaMode()) {
                    Level.setBombCount(Level.getBombCount() + 1);
                    Level.showMessage(3);
                    collected = true;
                    break;
                }
                remove = false;
                break;
            case 103:
                if (Level.getBombCount() + Level.getKeyCount() < 12) {
                    // Adds up to 3 bombs under the shared cap of 12, the same way as the key
                    // bundle.
                    int amount = MathUtil.min(3, 12 - Level.getBombCount() - Level.getKeyCount());
                    Level.setBombCount(Level.getBombCount() + amount);
                    Level.showMessage(3);
                    collected = true;
                    break;
                }
                remove = false;
                break;
            case 104:
                // Each powerup ORs in its bit: 104 gives 2, 105 gives 4, 106 gives 16, 107 gives
                // 32, 108 gives 1 and 109 gives 8. The thief maps stolen bits back to these codes.
                addUnitPowerup(unit, 2);
                Level.showMessage(5);
                collected = true;
                break;
            case 105:
                addUnitPowerup(unit, 4);
                Level.showMessage(6);
                collected = true;
                break;
            case 106:
                addUnitPowerup(unit, 16);
                Level.showMessage(7);
                collected = true;
                break;
            case 107:
                addUnitPowerup(unit, 32);
                Level.showMessage(4);
                collected = true;
                break;
            case 108:
                addUnitPowerup(unit, 1);
                Level.showMessage(9);
                collected = true;
                break;
            case 109:
                addUnitPowerup(unit, 8);
                Level.showMessage(8);
                collected = true;
                break;
            case 110:
                // Sets the freeze timer, 400 frames here and 1200 for code 124.
                Level.setFreezeTimer(400);
                Level.showMessage(10);
                collected = true;
                break;
            case 111:
                Level.addScore(500);
                Level.showMessageOnce(0, 500);
                collected = true;
                break;
            case 124:
                Level.setFreezeTimer(1200);
                collected = true;
                break;
            default:
                break;
        }
        // The pickup sound only plays for collected items; the cell is cleared either way whenever
        // remove holds.
        if (remove) {
            if (collected) {
                GameEngine.playSound(14);
            }
            Level.clearCell(tileX, tileY);
        }
    }

    /**
     * Returns this frame's movement direction, or -1 for none, and updates the unit's facing. Bit
     * 1 acts toward -x, 2 toward +x, 4 toward -y and 8 toward +y; opposite bits held together
     * cancel.
     */
    private static int readDirection(int unit, int keys) {
        int direction = -1;
        if (MenuScreen.controlMode == 2) {
            // Rotating controls: left/right turn, up/down move forward/back
            int current = units[unit][2];
            // A turn rotates one step on the first held frame and then on every third
            // (directionRepeat 0, 3, 6), so holding 7 frames turns 3 steps. Bit 4 moves along the
            // facing and bit 8 moves the opposite way without turning.
            if ((keys & 1) != 0 && (keys & 2) == 0) {
                if (directionRepeat++ % 3 == 0) {
                    current = current - 1 & 7;
                }
                lastDirection = 4;
            } else if ((keys & 2) != 0 && (keys & 1) == 0) {
                if (directionRepeat++ % 3 == 0) {
                    current = current + 1 & 7;
                }
                lastDirection = 0;
            } else {
                lastDirection = -1;
                directionRepeat = 0;
            }
            setUnitDirection(unit, current);
            if ((keys & 4) != 0 && (keys & 8) == 0) {
                direction = units[unit][2];
            } else if ((keys & 8) != 0 && (keys & 4) == 0) {
                direction = units[unit][2] + 4 & 7;
            }
        } else {
            // With bit 4 or 8, bits 1 and 2 add a diagonal: 4 with 1 gives 5, 4 with 2 gives 7, 8
            // with 1 gives 3 and 8 with 2 gives 1.
            if ((keys & 4) != 0 && (keys & 8) == 0) {
                if ((keys & 1) != 0) {
                    direction = 5;
                } else if ((keys & 2) != 0) {
                    direction = 7;
                } else {
                    direction = 6;
                }
            } else if ((keys & 8) != 0 && (keys & 4) == 0) {
                if ((keys & 1) != 0) {
                    direction = 3;
                } else if ((keys & 2) != 0) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            } else if ((keys & 1) != 0 && (keys & 2) == 0) {
                direction = 4;
            } else if ((keys & 2) != 0 && (keys & 1) == 0) {
                direction = 0;
            } else {
                // Clearing lastDirection makes control mode 1 treat the next press as a new
                // direction.
                lastDirection = -1;
            }
            // Control mode 1 turns gradually: on a new direction a quarter turn (2 or 6 apart) is
            // cut to the diagonal between, so facing 0 and pressing 6 gives 7. While that key
            // stays held the unit moves along its current facing; each release and press steps
            // once more. Other differences apply at once.
            if (MenuScreen.controlMode == 1 && direction != -1) {
                int current = units[unit][2];
                if (lastDirection != direction) {
                    lastDirection = direction;
                    int turn = MathUtil.abs(direction - current);
                    if (turn == 2) {
                        if (direction <= current) {
                            direction = direction + 1 & 7;
                        } else {
                            direction = direction - 1 & 7;
                        }
                    } else if (turn == 6) {
                        if (direction > current) {
                            direction = direction + 1 & 7;
                        } else {
                            direction = direction - 1 & 7;
                        }
                    }
                } else {
                    direction = current;
                }
            }
            if (direction != -1) {
                setUnitDirection(unit, direction);
            }
        }
        return direction;
    }

    /**
     * Moves a unit up to speed pixels: the leader in straight slices, a follower along its tile
     * path. Either stops early on enemy contact by switching to mode 2.
     */
    private static void moveUnit(int unit, int direction, int speed) {
        int angle = MathUtil.dirToAngle(direction);
        // During stage start and end every unit moves at squadSpeed.
        if (Level.isStageStart() || Level.isStageEnd()) {
            speed = squadSpeed;
        }
        int dx = MathUtil.sin(angle) * speed >> 16;
        int dy = -(MathUtil.cos(angle) * speed) >> 16;
        // A box 64 pixels around the unit, stretched on one side by this frame's movement, bounds
        // the enemies the unit could meet.
        int minX;
        int maxX;
        if (dx >= 0) {
            minX = units[unit][0] - 64;
            maxX = units[unit][0] + 64 + dx;
        } else {
            minX = units[unit][0] - 64 + dx;
            maxX = units[unit][0] + 64;
        }
        int minY;
        int maxY;
        if (dy >= 0) {
            minY = units[unit][1] - 64;
            maxY = units[unit][1] + 64 + dy;
        } else {
            minY = units[unit][1] - 64 + dy;
            maxY = units[unit][1] + 64;
        }
        // Up to 10 live enemies inside the box are kept, leaving out type 0.
        candidateCount = 0;
        for (int i = 0; i < activeCount; i++) {
            int enemy = activeEnemies[i];
            if (isEnemyAlive(enemy) && enemies[enemy][3] != -1 && enemies[enemy][3] != 0 && enemies[enemy][0] >= minX
                    && enemies[enemy][0] <= maxX && enemies[enemy][1] >= minY && enemies[enemy][1] <= maxY
                    && candidateCount < 10) {
                candidates[candidateCount++] = enemy;
            }
        }
        if (unit == 0) {
            // The leader moves in slices of at most 16 pixels, so speed 40 gives 16, 16 and 8,
            // with tile collisions and contacts tested after each. It stops once contact or
            // digging has put it in mode 2.
            for (; speed > 0 && units[unit][4] != 2; speed -= 16) {
                int step = MathUtil.min(speed, 16);
                int prevX = units[unit][0];
                int prevY = units[unit][1];
                int stepDx = MathUtil.sin(angle) * step >> 16;
                int stepDy = -(MathUtil.cos(angle) * step) >> 16;
                setUnitX(unit, prevX + stepDx);
                setUnitY(unit, prevY + stepDy);
                // Three corners of a 64-pixel box are tested: the two side corners first and the
                // corner in the direction of travel last.
                int left = Level.tileXFromPixel(units[unit][0] - 32);
                int right = Level.tileXFromPixel(units[unit][0] + 32);
                int top = Level.tileYFromPixel(units[unit][1] - 32);
                int bottom = Level.tileYFromPixel(units[unit][1] + 32);
                if (stepDx > 0) {
                    if (stepDy > 0) {
                        collideTile(unit, right, top);
                        collideTile(unit, left, bottom);
                        collideTile(unit, right, bottom);
                    } else {
                        collideTile(unit, right, bottom);
                        collideTile(unit, left, top);
                        collideTile(unit, right, top);
                    }
                } else if (stepDy > 0) {
                    collideTile(unit, left, top);
                    collideTile(unit, right, bottom);
                    collideTile(unit, left, bottom);
                } else {
                    collideTile(unit, left, bottom);
                    collideTile(unit, right, top);
                    collideTile(unit, left, top);
                }
                // An enemy blocks only while the unit is inside its hit radius and got closer this
                // slice, so the unit can always step away. Contact undoes the slice and starts
                // melee, except type 5, which only blocks.
                for (int i = 0; i < candidateCount; i++) {
                    int enemy = candidates[i];
                    int distance = Level.distanceSquared(units[unit][0], units[unit][1], enemies[enemy][0], enemies[enemy][1]);
                    if (distance < hitRadiusSq(enemy)
                            && distance < Level.distanceSquared(prevX, prevY, enemies[enemy][0], enemies[enemy][1])) {
                        setUnitX(unit, prevX);
                        setUnitY(unit, prevY);
                        if (enemies[enemy][3] != 5) {
                            setUnitMode(unit, 2);
                            setUnitVictim(unit, enemy);
                        }
                        break;
                    }
                }
            }
        } else {
            // Each time the follower reaches its path target it either stops to shoot, picks a new
            // target from its path, or stops for the frame.
            while (speed > 0 && units[unit][4] == 3) {
                if (atTarget(units[unit])) {
                    int dxGoal = getUnitGoalX(unit) - units[unit][0];
                    int dyGoal = getUnitGoalY(unit) - units[unit][1];
                    // Within 128 pixels of the goal, a visible enemy makes the follower stand and
                    // shoot instead.
                    if (dxGoal * dxGoal + dyGoal * dyGoal < 16384 && aimAtNearbyEnemy(unit)) {
                        return;
                    }
                    boolean hasNext;
                    if (units[unit][0] != getUnitGoalX(unit) || units[unit][1] != getUnitGoalY(unit)) {
                        // Trace a straight tile path toward the formation goal
                        int tileX = Level.tileXFromPixel(units[unit][0]);
                        int tileY = Level.tileYFromPixel(units[unit][1]);
                        int goalTileX = Level.tileXFromPixel(getUnitGoalX(unit));
                        int goalTileY = Level.tileYFromPixel(getUnitGoalY(unit));
                        int x = tileX;
                        int y = tileY;
                        // The line is built in scratch slot 4, one tile per iteration in the 8-way
                        // direction of the goal tile, ending at the goal or before any wall,
                        // flagged, obstacle, lit or closed cell or a cell held by another unit.
                        // The start tile is entry 0.
                        clearPath(4);
                        while (!Level.isWall(x, y) && !Level.hasFlagC(x, y) && !Level.isObstacle(x, y) && !Level.isCellLit(x, y)
                                && (unitAtCell(x, y) == -1 || unitAtCell(x, y) == unit) && !Level.isClosed(x, y)) {
                            int offset = paths[4][0] << 1;
                            paths[4][offset + 3] = x;
                            paths[4][offset + 3 + 1] = y;
                            paths[4][0]++;
                            if (x == goalTileX && y == goalTileY) {
                                break;
                            }
                            switch (MathUtil.angleToDir(MathUtil.atan2(goalTileX - x, y - goalTileY))) {
                                case 0:
                                    x++;
                                    break;
                                case 1:
                                    x++;
                                    y++;
                                    break;
                                case 2:
                                    y++;
                                    break;
                                case 3:
                                    x--;
                                    y++;
                                    break;
                                case 4:
                                    x--;
                                    break;
                                case 5:
                                    x--;
                                    y--;
                                    break;
                                case 6:
                                    y--;
                                    break;
                                case 7:
                                    x++;
                                    y--;
                                    break;
                                default:
                                    break;
                            }
                        }
                        boolean found;
                        // More than one entry means at least one step was possible: the scratch
                        // array is swapped in, the old one becoming the next scratch, and advanced
                        // past the start tile. Otherwise the existing path is advanced.
                        if (paths[4][0] > 1) {
                            int[] swap = paths[unit];
                            paths[unit] = paths[4];
                            paths[4] = swap;
                            advancePath(unit);
                            found = true;
                        } else {
                            found = false;
                        }
                        // The target becomes the path entry at the current index; pairs begin at
                        // index 3.
                        if (found || advancePath(unit)) {
                            int index = paths[unit][1];
                            setUnitTarget(unit, paths[unit][3 + (index << 1)], paths[unit][3 + (index << 1) + 1], -1);
                        }
                        // A target equal to the unit's position leaves nothing to walk toward this
                        // frame.
                        hasNext = units[unit][0] != getUnitTargetX(unit) || units[unit][1] != getUnitTargetY(unit);
                    } else {
                        hasNext = false;
                    }
                    if (!hasNext) {
                        return;
                    }
                }
                int prevX = units[unit][0];
                int prevY = units[unit][1];
                // Contact within 64 pixels with a candidate other than type 7 undoes the move and
                // starts melee; the loop then ends because the mode is no longer 3. The budget
                // drops by the distance actually covered.
                int moved = moveToward(units[unit], speed);
                for (int i = 0; i < candidateCount; i++) {
                    int enemy = candidates[i];
                    if (Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[unit][0], units[unit][1]) < 4096
                            && enemies[enemy][3] != 7) {
                        setUnitX(unit, prevX);
                        setUnitY(unit, prevY);
                        setUnitMode(unit, 2);
                        setUnitVictim(unit, enemy);
                        break;
                    }
                }
                speed -= moved;
            }
        }
    }

    /**
     * Pushes the unit out of a blocking tile and applies the tile's interaction. A blocking centre
     * closer than 64 pixels on both axes moves the unit along the axis with the larger gap to
     * exactly 64 pixels away; a centre 40 pixels along +x and 10 along +y moves it 24 pixels
     * toward -x.
     */
    private static void collideTile(int unit, int tileX, int tileY) {
        if (Level.isWall(tileX, tileY) || Level.isObstacle(tileX, tileY) || Level.blocksUnit(tileX, tileY, unit)) {
            int dx = Level.deltaX(Level.tileToPixelX(tileX), units[unit][0]);
            int dy = Level.deltaY(Level.tileToPixelY(tileY), units[unit][1]);
            if (MathUtil.abs(dx) < 64 && MathUtil.abs(dy) < 64) {
                if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
                    setUnitX(unit, units[unit][0] + (dx + (dx > 0 ? -64 : 64)));
                } else {
                    setUnitY(unit, units[unit][1] + (dy + (dy > 0 ? -64 : 64)));
                }
            }
        }
        int tile = Level.getCellCode(tileX, tileY);
        if (tile != 0) {
            // In arcade mode a door opens by spending one key, with sound 7.
            if (Level.isArcadeMode() && Level.isDoor(tile)) {
                if (Level.getKeyCount() > 0) {
                    Level.openDoor(tileX, tileY);
                    Level.setKeyCount(Level.getKeyCount() - 1);
                    GameEngine.playSound(7);
                    return;
                }
            } else if (Level.isGenerator(tile)) {
                // Digging needs the unit not already in mode 2, a non-arena mode and positive dig
                // power: 10 score, the generator level drops by the dig power and the cell clears
                // below 0. Mode 2 ends the leader's slices for this frame.
                if (units[unit][4] != 2 && !Level.isArenaMode() && getUnitDigPower(unit) > 0) {
                    Level.addScore(10);
                    int health = Level.getGeneratorLevel(tileX, tileY) - getUnitDigPower(unit);
                    if (health < 0) {
                        Level.clearCell(tileX, tileY);
                    } else {
                        Level.setGeneratorLevel(tileX, tileY, health);
                    }
                    setUnitMode(unit, 2);
                    return;
                }
            } else {
                // Code 73 requests state 8 on contact.
                if (tile == 73) {
                    Level.requestState(8);
                    return;
                }
                // Type 3 units wear down soft force fields and type 2 units wear down blocks, one
                // hit per call, each entering mode 2.
                if (units[unit][3] == 3 && Level.isForceField(tile) && !Level.isHardForceField(tile)) {
                    Level.setForceFieldHits(tileX, tileY, Level.getCellArg(tileX, tileY) - 1);
                    setUnitMode(unit, 2);
                    return;
                }
                if (units[unit][3] == 2 && Level.isBlock(Level.getCellCode(tileX, tileY))) {
                    Level.setBlockHits(tileX, tileY, Level.getCellArg(tileX, tileY) - 1);
                    setUnitMode(unit, 2);
                }
            }
        }
    }

    /**
     * Fires from the unit and returns whether any shell launched. The cooldown is reset whenever
     * the unit was ready, even if no shell was free.
     */
    private static boolean tryFire(int unit, int direction) {
        boolean fired = false;
        boolean ready;
        // Outside squad and arena modes readiness depends on the shell at shellCursor, the most
        // recently allocated: a new shot waits until it is inactive or out of view.
        if (!Level.isSquadMode() && !Level.isArenaMode()) {
            int[] last = shells[shellCursor];
            ready = !(last[2] != -1 && LevelView.isTileInView(Level.tileXFromPixel(last[0]), Level.tileYFromPixel(last[1])));
        } else {
            ready = getUnitCooldown(unit) <= 0;
        }
        if (ready) {
            // A powered-up squad type 0 fires three shells, along the given direction and one step
            // either side of its facing, only when all three are free. The non-short-circuit |
            // makes all three launch.
            if (Level.isSquadMode() && Level.isPoweredUp() && units[unit][3] == 0) {
                int[] first = allocateShell();
                int[] second = allocateShell();
                int[] third = allocateShell();
                if (!isActive(first) && !isActive(second) && !isActive(third)) {
                    fired = launchShot(first, unit, direction) | launchShot(second, unit, units[unit][2] + 1 & 7)
                            | launchShot(third, unit, units[unit][2] - 1 & 7);
                }
            } else {
                fired = launchShot(allocateShell(), unit, direction);
            }
            setUnitCooldown(unit, getFireDelay(unit));
        }
        return fired;
    }

    /**
     * Fills a free shell for the unit and puts the unit in shooting mode; an active shell is left
     * untouched and false returned.
     */
    private static boolean launchShot(int[] shot, int unit, int direction) {
        if (!isActive(shot)) {
            shot[0] = units[unit][0];
            shot[1] = units[unit][1] - 16;
            int kind;
            switch (units[unit][3]) {
                case 0:
                    kind = 0;
                    break;
                case 1:
                    kind = 1;
                    break;
                case 2:
                    kind = 2;
                    break;
                case 3:
                    // Type 3 fires kind 12, which explodes as a blast, when in powered-up squad
                    // mode.
                    kind = Level.isSquadMode() && Level.isPoweredUp() ? 12 : 3;
                    break;
                default:
                    kind = -1;
                    break;
            }
            shot[2] = kind;
            // Damage is column 3 plus 1 with powerup 2; speed uses column 6 instead of 5 with
            // powerup 4.
            shot[3] = playerStats[statsRow(units[unit][3])][3] + ((getUnitPowerups(unit) & 2) != 0 ? 1 : 0);
            shot[4] = direction;
            shot[5] = playerStats[statsRow(units[unit][3])][(getUnitPowerups(unit) & 4) != 0 ? 6 : 5];
            // Owner is stored as -(unit + 1), so unit 0 becomes -1 and can't be confused with
            // enemy slot 0; getOwnerUnit reverses it.
            shot[7] = -(unit + 1);
            // Diagonal shots from units other than type 2 start 70 pixels ahead with frame -1,
            // which makes updateProjectile skip one update.
            if (units[unit][3] != 2 && (direction == 7 || direction == 1 || direction == 3 || direction == 5)) {
                int angle = MathUtil.dirToAngle(shot[4]);
                shot[0] += MathUtil.stepX(70, angle);
                shot[1] += MathUtil.stepY(70, angle);
                shot[6] = -1;
            } else {
                shot[6] = 0;
            }
            setUnitMode(unit, 1);
            return true;
        }
        return false;
    }

    private static boolean hasFreeNeighbour(int tileX, int tileY) {
        return countFreeNeighbours(tileX, tileY) > 0;
    }

    /**
     * Counts the four orthogonal neighbours that are not wall, obstacle or teleporter.
     */
    private static int countFreeNeighbours(int tileX, int tileY) {
        return (isFreeForTeleport(Level.prevX(tileX), tileY) ? 1 : 0)
                + (isFreeForTeleport(Level.nextX(tileX), tileY) ? 1 : 0)
                + (isFreeForTeleport(tileX, Level.prevY(tileY)) ? 1 : 0)
                + (isFreeForTeleport(tileX, Level.nextY(tileY)) ? 1 : 0);
    }

    private static boolean isFreeForTeleport(int tileX, int tileY) {
        return !Level.isWall(tileX, tileY) && !Level.isObstacle(tileX, tileY) && Level.getCellCode(tileX, tileY) != 60;
    }

    // Scans the eight lines around the unit for an enemy in sight and fires at it.
    private static boolean aimAtNearbyEnemy(int unit) {
        // A follower only scans once its follow ticks reach its fire delay.
        if (getUnitFollowTicks(unit) < getFireDelay(unit)) {
            return false;
        }
        int tileX = Level.tileXFromPixel(units[unit][0]);
        int tileY = Level.tileYFromPixel(units[unit][1]);
        int upY = tileY;
        int downY = tileY;
        int rightX = tileX;
        int leftX = tileX;
        // open holds one bit per ray: 1 (-x,-y), 2 (-y), 4 (+x,-y), 8 (-x), 0x10 (+x), 0x20
        // (-x,+y), 0x40 (+y), 0x80 (+x,+y). Masks 7, 0xe0, 0x29 and 0x94 select the rays using
        // upY, downY, leftX and rightX, so each shared coordinate advances only while some ray
        // needs it.
        int open = 255;
        int hits = 0;
        int range = MathUtil.max(LevelView.getColCount(), LevelView.getRowCount());
        // Each pass moves every open ray one tile out; a ray closes when its row or column leaves
        // the view or a blocking cell stands in it, and the scan ends after the first pass that
        // sees any enemy.
        for (int i = 0; i < range && open != 0 && hits == 0; i++) {
            if ((open & 7) != 0) {
                upY = Level.prevY(upY);
                if (!LevelView.isRowInView(upY)) {
                    open &= ~7;
                }
            }
            if ((open & 0xe0) != 0) {
                downY = Level.nextY(downY);
                if (!LevelView.isRowInView(downY)) {
                    open &= ~0xe0;
                }
            }
            if ((open & 0x29) != 0) {
                leftX = Level.prevX(leftX);
                if (!LevelView.isColInView(leftX)) {
                    open &= ~0x29;
                }
            }
            if ((open & 0x94) != 0) {
                rightX = Level.nextX(rightX);
                if (!LevelView.isColInView(rightX)) {
                    open &= ~0x94;
                }
            }
            if ((open & 1) != 0) {
                if (enemyAtCell(leftX, upY) >= 0) {
                    hits |= 1;
                } else if (blocksLine(leftX, upY)) {
                    open &= ~1;
                }
            }
            if ((open & 2) != 0) {
                if (enemyAtCell(tileX, upY) >= 0) {
                    hits |= 2;
                } else if (blocksLine(tileX, upY)) {
                    open &= ~2;
                }
            }
            if ((open & 4) != 0) {
                if (enemyAtCell(rightX, upY) >= 0) {
                    hits |= 4;
                } else if (blocksLine(rightX, upY)) {
                    open &= ~4;
                }
            }
            if ((open & 8) != 0) {
                if (enemyAtCell(leftX, tileY) >= 0) {
                    hits |= 8;
                } else if (blocksLine(leftX, tileY)) {
                    open &= ~8;
                }
            }
            if ((open & 0x10) != 0) {
                if (enemyAtCell(rightX, tileY) >= 0) {
                    hits |= 0x10;
                } else if (blocksLine(rightX, tileY)) {
                    open &= ~0x10;
                }
            }
            if ((open & 0x20) != 0) {
                if (enemyAtCell(leftX, downY) >= 0) {
                    hits |= 0x20;
                } else if (blocksLine(leftX, downY)) {
                    open &= ~0x20;
                }
            }
            if ((open & 0x40) != 0) {
                if (enemyAtCell(tileX, downY) >= 0) {
                    hits |= 0x40;
                } else if (blocksLine(tileX, downY)) {
                    open &= ~0x40;
                }
            }
            if ((open & 0x80) != 0) {
                if (enemyAtCell(rightX, downY) >= 0) {
                    hits |= 0x80;
                } else if (blocksLine(rightX, downY)) {
                    open &= ~0x80;
                }
            }
        }
        if (hits != 0) {
            // Later bits overwrite earlier ones, so when several rays see enemies at the same
            // distance the highest bit wins; 2 and 0x10 together give direction 0.
            int direction = 6;
            if ((hits & 1) != 0) {
                direction = 5;
            }
            if ((hits & 2) != 0) {
                direction = 6;
            }
            if ((hits & 4) != 0) {
                direction = 7;
            }
            if ((hits & 8) != 0) {
                direction = 4;
            }
            if ((hits & 0x10) != 0) {
                direction = 0;
            }
            if ((hits & 0x20) != 0) {
                direction = 3;
            }
            if ((hits & 0x40) != 0) {
                direction = 2;
            }
            if ((hits & 0x80) != 0) {
                direction = 1;
            }
            // Returns true when an enemy is in sight even if the cooldown stopped the shot, so the
            // caller stands still; facing changes only when a shell left.
            if (tryFire(unit, direction)) {
                setUnitDirection(unit, direction);
            }
            return true;
        }
        return false;
    }

    private static boolean blocksLine(int tileX, int tileY) {
        // A cell blocks sight if it stops shots, can be shot, or holds a unit.
        return Level.stopsShots(tileX, tileY) || Level.isShootable(tileX, tileY) || unitAtCell(tileX, tileY) >= 0;
    }

    public static int getEnemyX(int enemy) {
        return enemies[enemy][0];
    }

    private static void setEnemyX(int enemy, int x) {
        enemies[enemy][0] = Level.wrapX(x);
    }

    public static int getEnemyY(int enemy) {
        return enemies[enemy][1];
    }

    private static void setEnemyY(int enemy, int y) {
        enemies[enemy][1] = Level.wrapY(y);
    }

    public static int getEnemyDirection(int enemy) {
        return enemies[enemy][2];
    }

    public static void setEnemyDirection(int enemy, int direction) {
        enemies[enemy][2] = direction;
    }

    public static int getEnemyType(int enemy) {
        return enemies[enemy][3];
    }

    private static void setEnemyType(int enemy, int type) {
        enemies[enemy][3] = type;
    }

    /**
     * Sets the mode and its animation. While freeze holds, shooting (1) and attacking (2) become
     * 0; a fleeing thief (type 6 in mode 5) ignores an attack request.
     */
    private static void setEnemyMode(int enemy, int mode) {
        if (Level.isFreezeActive() && (mode == 2 || mode == 1)) {
            mode = 0;
        } else if (enemies[enemy][3] == 6 && mode == 2 && enemies[enemy][4] == 5) {
            return;
        }
        // In the final stage the boss slot uses its own poses and body animations and returns
        // without the normal switch below. Once enraged, every request except death (18) becomes
        // 17.
        if (Level.isFinalStage() && enemy == bossSlot) {
            int bossMode = mode;
            int pose = 3;
            int backAnim = backBodyAnim;
            int frontAnim = frontBodyAnim;
            if (enraged && bossMode != 18) {
                bossMode = 17;
            }
            // Both sway targets are cleared on each boss mode change; mode 0 then picks a
            // horizontal side at random.
            swayTargetY = 0;
            swayTargetX = 0;
            switch (bossMode) {
                case 0:
                    swayTargetX = MathUtil.randomBelow(2) == 0 ? 32 : -32;
                    // The idle wait is a negative bossTimer: a part from getBossDamageLevel
                    // through linearInterp plus 0..79 random frames; the idle branch of
                    // updateEnemies picks an attack when it reaches 0.
                    bossTimer = -(MathUtil.linearInterp(getBossDamageLevel(), 3, 200, 0) + MathUtil.randomBelow(80));
                    break;
                case 1: {
                    pose = 5;
                    headFacing = MathUtil.angleToDir(MathUtil.atan2(Level.deltaX(units[0][0], enemies[bossSlot][0]), -Level.deltaY(units[0][1], enemies[bossSlot][1])));
                    break;
                }
                case 2:
                    backAnim = 10;
                    frontAnim = 14;
                    break;
                // Bursts aim the head along 2 or, one time in four, to the player's side. Mode 13
                // fires 3 shots (4 at damage levels 2 and 3) while walking to x 896 when the
                // player is toward +x and 576 otherwise; mode 15 fires 8, walking to 896 from the
                // left half of the map and 576 from the right.
                case 13:
                case 15:
                    pose = 5;
                    if (MathUtil.randomBelow(4) == 0) {
                        if (units[0][0] < getHeadX()) {
                            headFacing = 3;
                        } else {
                            headFacing = 1;
                        }
                    } else {
                        headFacing = 2;
                    }
                    if (bossMode == 13) {
                        switch (getBossDamageLevel()) {
                            case 2:
                            case 3:
                                burstLimit = 4;
                                break;
                            default:
                                burstLimit = 3;
                                break;
                        }
                        if (enemies[bossSlot][0] < units[0][0]) {
                            setEnemyTargetX(bossSlot, 896);
                        } else {
                            setEnemyTargetX(bossSlot, 576);
                        }
                    } else {
                        burstLimit = 8;
                        if (enemies[bossSlot][0] < Level.getPixelWidth() / 2) {
                            setEnemyTargetX(bossSlot, 896);
                        } else {
                            setEnemyTargetX(bossSlot, 576);
                        }
                    }
                    burstCount = 0;
                    break;
                // Mode 14 walks to x 576 from the left half of the map and 896 from the right;
                // updateEnemies switches it to burst mode 15 on arrival.
                case 14:
                    if (enemies[bossSlot][0] < Level.getPixelWidth() / 2) {
                        setEnemyTargetX(bossSlot, 576);
                        break;
                    }
                    setEnemyTargetX(bossSlot, 896);
                    break;
                // Hurt (16) and enraged (17) poses hold for 40 frames; death (18) restarts
                // bossTimer as its timeline and shakes the view.
                case 16:
                case 17:
                    bossTimer = -40;
                    pose = 4;
                    backAnim = 8;
                    frontAnim = 12;
                    break;
                case 18:
                    bossTimer = 0;
                    pose = 7;
                    backAnim = 11;
                    frontAnim = 15;
                    LevelView.setShake(10, 1);
                    break;
                default:
                    break;
            }
            headAnim = pose;
            headFrame = 0;
            headBobY = 0;
            setBackBodyAnim(backAnim);
            setFrontBodyAnim(frontAnim);
            enemies[bossSlot][4] = bossMode;
            return;
        }
        // Modes 1, 2 and 8 pass through animation 0 so their animation restarts even if playing.
        // Mode 3 starts a randomRange(40, 200) timer, 7 and 11 keep the current animation, and 12
        // sets a 200-frame timer and opens all doors.
        int anim = 0;
        switch (mode) {
            case 1:
                setEnemyAnim(enemy, 0);
                anim = 3;
                break;
            case 2:
            case 8:
                setEnemyAnim(enemy, 0);
                anim = 2;
                break;
            case 3:
                setEnemyTimer(enemy, MathUtil.randomRange(40, 200));
                break;
            case 6:
                anim = 5;
                break;
            case 7:
            case 11:
                anim = enemies[enemy][5];
                break;
            case 9:
                anim = 4;
                break;
            case 12:
                anim = 6;
                setEnemyTimer(enemy, 200);
                Level.openAllDoors(true);
                break;
            default:
                break;
        }
        setEnemyAnim(enemy, anim);
        enemies[enemy][4] = mode;
    }

    public static int getEnemyAnim(int enemy) {
        return enemies[enemy][5];
    }

    private static void setEnemyAnim(int enemy, int anim) {
        if (enemies[enemy][5] != anim) {
            setAnim(enemies[enemy], anim);
            enemies[enemy][6] = 0;
        }
    }

    public static int getEnemyFrame(int enemy) {
        return enemies[enemy][6];
    }

    public static int getEnemyHealth(int enemy) {
        return enemies[enemy][7];
    }

    private static void setEnemyHealth(int enemy, int health) {
        enemies[enemy][7] = health;
    }

    /**
     * Outside squad and arena modes damage lowers the level (index 11) instead of health, which
     * also moves the enemy to another stat row; it is removed once the level drops below 0, so
     * level 1 hit for 2 goes. Type 5 ignores this damage.
     */
    public static void damageEnemy(int enemy, int damage) {
        if (!Level.isSquadMode() && !Level.isArenaMode()) {
            if (enemies[enemy][3] != 5) {
                setEnemyLevel(enemy, enemies[enemy][11] - damage);
                if (enemies[enemy][11] < 0) {
                    removeEnemy(enemy, true);
                }
            }
            return;
        }
        int health = getEnemyHealth(enemy) - damage;
        // Any hit on a type-8 enemy goes to the boss slot's health, clamped at 0. Reaching 0
        // starts death mode 18 once; moving into another quarter of lost health starts hurt mode
        // 16.
        if (enemies[enemy][3] == 8) {
            int before = getBossDamageLevel();
            enemies[bossSlot][7] = MathUtil.max(health, 0);
            int after = getBossDamageLevel();
            if (enemies[bossSlot][7] == 0) {
                if (enemies[bossSlot][4] != 18) {
                    setEnemyMode(bossSlot, 18);
                    return;
                }
            } else if (after != before) {
                setEnemyMode(bossSlot, 16);
            }
            return;
        }
        setEnemyHealth(enemy, health);
        if (getEnemyHealth(enemy) <= 0) {
            // At 0 health type 7 enters dying mode 12 once instead of being removed; updateEnemies
            // removes it after its animation and timer.
            if (enemies[enemy][3] == 7) {
                if (enemies[enemy][4] != 12) {
                    setEnemyMode(enemy, 12);
                    return;
                }
            } else {
                removeEnemy(enemy, true);
            }
        }
    }

    /**
     * Freeing a slot just sets type -1. A thief removed with dropLoot leaves the cell code held in
     * its timer on its tile when that tile is empty, and the stolen item is cleared.
     */
    public static void removeEnemy(int enemy, boolean dropLoot) {
        if (dropLoot && enemies[enemy][3] == 6) {
            int tileX = Level.tileXFromPixel(enemies[enemy][0]);
            int tileY = Level.tileYFromPixel(enemies[enemy][1]);
            if (Level.getCellCode(tileX, tileY) == 0) {
                Level.setCellCode(tileX, tileY, enemies[enemy][12]);
            }
            Level.setStolenItem(-1);
        }
        setEnemyType(enemy, -1);
    }

    private static int getEnemyTargetX(int enemy) {
        return enemies[enemy][8];
    }

    private static void setEnemyTargetX(int enemy, int x) {
        enemies[enemy][8] = x;
    }

    private static int getEnemyTargetY(int enemy) {
        return enemies[enemy][9];
    }

    private static void setEnemyTargetY(int enemy, int y) {
        enemies[enemy][9] = y;
    }

    private static int getEnemyLevel(int enemy) {
        return enemies[enemy][11];
    }

    private static void setEnemyLevel(int enemy, int level) {
        enemies[enemy][11] = level;
    }

    /**
     * Type 7 shows its level as palette; others use 0.
     */
    public static int getEnemyPalette(int enemy) {
        if (enemies[enemy][3] == 7) {
            return getEnemyLevel(enemy);
        }
        return 0;
    }

    private static int getEnemyVictim(int enemy) {
        return enemies[enemy][10];
    }

    private static void setEnemyVictim(int enemy, int unit) {
        enemies[enemy][10] = unit;
    }

    private static int getEnemyTimer(int enemy) {
        return enemies[enemy][12];
    }

    private static void setEnemyTimer(int enemy, int value) {
        enemies[enemy][12] = value;
    }

    /**
     * Types 0 to 4 have three rows each picked by level, so type 3 level 1 reads row 10; type 5
     * reads row 15, type 6 row 16, type 7 rows from 17 up by level, and type 8 row 21.
     */
    private static int enemyStatsRow(int enemy) {
        int type = enemies[enemy][3];
        switch (type) {
            case 5:
                return 15;
            case 6:
                return 16;
            case 7:
                return 17 + getEnemyLevel(enemy);
            case 8:
                return 21;
            default:
                return type * 3 + getEnemyLevel(enemy);
        }
    }

    public static int getEnemyMaxHealth(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][0];
    }

    private static int getEnemySpeed(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][1];
    }

    private static int getEnemyDamage(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][2];
    }

    private static int getEnemyScore(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][6];
    }

    private static int getEnemyHitScore(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][4];
    }

    public static int getEnemyReward(int enemy) {
        return enemyStats[enemyStatsRow(enemy)][5];
    }

    /**
     * Squared contact distance between two enemies: 96 pixels if either is type 7, else 64.
     */
    public static int collisionRadiusSq(int enemy, int other) {
        switch (enemies[enemy][3]) {
            case 7:
                return 9216;
            default:
                switch (enemies[other][3]) {
                    case 7:
                        return 9216;
                    default:
                        return 4096;
                }
        }
    }

    /**
     * Squared distance at which a unit touches an enemy: 96 pixels for type 7, 64 otherwise.
     */
    private static int hitRadiusSq(int enemy) {
        switch (enemies[enemy][3]) {
            case 7:
                return 9216;
            default:
                return 4096;
        }
    }

    /**
     * Squared attack reach: 192 pixels for type 7, 320 for type 8, 85 otherwise.
     */
    private static int attackRangeSq(int enemy) {
        switch (enemies[enemy][3]) {
            case 7:
                return 36864;
            case 8:
                return 102400;
            default:
                return 7225;
        }
    }

    public static boolean isHittable(int enemy) {
        // A waiting type 4 (mode 3) and a hidden thief (mode 4) can't be hit by shots or blasts.
        if (enemies[enemy][3] == 4 && enemies[enemy][4] == 3 || enemies[enemy][3] == 6 && enemies[enemy][4] == 4) {
            return false;
        }
        return true;
    }

    private static boolean enemyAtTarget(int enemy) {
        return atTarget(enemies[enemy]);
    }

    public static int getGrowthStep(int enemy) {
        // The timer's low byte holds a step wrapping through 0..7; timer 0x305 gives index 5 and
        // size 6. growEnemy advances it by one without touching the upper bits, which hold drained
        // damage.
        return growthSteps[(getEnemyTimer(enemy) & 0xff) % 8];
    }

    private static void growEnemy(int enemy) {
        int step = ((getEnemyTimer(enemy) & 0xff) + 1) % 8;
        setEnemyTimer(enemy, getEnemyTimer(enemy) & ~0xff | step);
    }

    /**
     * Round-robin search for a free slot starting after the last one returned and wrapping to the
     * start; the cursor slot itself isn't checked. With no free slot it returns -1 and the next
     * search starts at 0.
     */
    public static int allocateEnemy() {
        int slot = -1;
        for (int i = enemyCursor + 1; i < 25; i++) {
            if (enemies[i][3] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i = 0; i < enemyCursor; i++) {
                if (enemies[i][3] == -1) {
                    slot = i;
                    break;
                }
            }
        }
        enemyCursor = slot;
        return slot;
    }

    public static void spawnEnemy(int enemy, int type, int level, int tileX, int tileY, int targetTileX) {
        // Type and level are set before getEnemyMaxHealth because they select the stat row. Mode 0
        // goes through setEnemyMode, so the boss slot in the final stage gets its boss setup here;
        // the target sits at targetTileX on the same row.
        setEnemyType(enemy, type);
        setEnemyLevel(enemy, level);
        setEnemyAnim(enemy, 0);
        setEnemyX(enemy, Level.tileToPixelX(tileX));
        setEnemyY(enemy, Level.tileToPixelY(tileY));
        setEnemyMode(enemy, 0);
        setEnemyHealth(enemy, getEnemyMaxHealth(enemy));
        setEnemyTargetX(enemy, Level.tileToPixelX(targetTileX));
        setEnemyTargetY(enemy, Level.tileToPixelY(tileY));
    }

    public static int getActiveEnemy(int index) {
        return activeEnemies[index];
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void addActiveEnemy(int enemy) {
        // Requests past the capacity are dropped.
        if (activeCount < activeCapacity) {
            activeEnemies[activeCount++] = enemy;
        }
    }

    /**
     * Enemies in view are active each frame; a thief always is, and in squad mode types 7 and 8
     * too, so they keep acting off screen.
     */
    public static void collectActiveEnemies() {
        activeCount = 0;
        for (int enemy = 0; enemy < 25; enemy++) {
            if (enemies[enemy][3] != -1
                    && (LevelView.isTileInView(Level.tileXFromPixel(enemies[enemy][0]), Level.tileYFromPixel(enemies[enemy][1]))
                            || enemies[enemy][3] == 6
                            || Level.isSquadMode() && (enemies[enemy][3] == 7 || enemies[enemy][3] == 8))) {
                addActiveEnemy(enemy);
            }
        }
    }

    public static boolean isEnemyAlive(int enemy) {
        return enemies[enemy][3] != -1;
    }

    /**
     * Runs every active enemy once: resets the grids, blocks the edges, reserves the cells enemies
     * stand on and move into, then runs each type's behaviour by mode.
     */
    public static void updateEnemies() {
        for (int row = 0; row < LevelView.getRowCount(); row++) {
            for (int col = 0; col < LevelView.getColCount(); col++) {
                blockedGrid[row][col] = false;
                enemyGrid[row][col] = -1;
            }
        }
        // The outer ring of the grid and the column and row holding the view's last map column and
        // row are blocked, so small enemies don't pick them as next tiles.
        int lastCol = toCellColumn(LevelView.getLastColumn());
        for (int row = 0; row < LevelView.getRowCount(); row++) {
            blockedGrid[row][0] = true;
            blockedGrid[row][LevelView.getColCount() - 1] = true;
            blockedGrid[row][lastCol] = true;
        }
        int lastRow = toCellRow(LevelView.getLastRow());
        for (int col = 0; col < LevelView.getColCount(); col++) {
            blockedGrid[0][col] = true;
            blockedGrid[LevelView.getRowCount() - 1][col] = true;
            blockedGrid[lastRow][col] = true;
        }
        // Reservations come first: each enemy's cell goes into enemyGrid and its target is
        // blocked, plus for a diagonal move the two cells between, so direction 1 into (tx, ty)
        // blocks (tx, ty-1) and (tx-1, ty). Every chooseNextTile below then sees all of them.
        for (int i = 0; i < activeCount; i++) {
            int enemy = activeEnemies[i];
            if (isEnemyAlive(enemy)) {
                int tileX = Level.tileXFromPixel(enemies[enemy][0]);
                int tileY = Level.tileYFromPixel(enemies[enemy][1]);
                int targetTileX = Level.tileXFromPixel(getEnemyTargetX(enemy));
                int targetTileY = Level.tileYFromPixel(getEnemyTargetY(enemy));
                int row = toCellRow(tileY);
                int col = toCellColumn(tileX);
                if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
                    enemyGrid[row][col] = enemy;
                }
                blockCell(targetTileX, targetTileY);
                if (!enemyAtTarget(enemy)) {
                    switch (enemies[enemy][2]) {
                        case 1:
                        case 3:
                            blockCell(targetTileX, Level.prevY(targetTileY));
                            break;
                        case 5:
                        case 7:
                            blockCell(targetTileX, Level.nextY(targetTileY));
                            break;
                        default:
                            break;
                    }
                    switch (enemies[enemy][2]) {
                        case 1:
                        case 7:
                            blockCell(Level.prevX(targetTileX), targetTileY);
                            break;
                        case 3:
                        case 5:
                            blockCell(Level.nextX(targetTileX), targetTileY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        for (int i = 0; i < activeCount; i++) {
            int enemy = activeEnemies[i];
            if (isEnemyAlive(enemy)) {
                int oldX = enemies[enemy][0];
                int oldY = enemies[enemy][1];
                // The frame advances before the behaviour so hit-frame checks see this frame's
                // count.
                enemies[enemy][6] = getEnemyFrame(enemy) + 1;
                typeSwitch: switch (enemies[enemy][3]) {
                    case 0: {
                        // Walks while budget remains and the enemy is mid-step or finds a next
                        // tile; stepEnemy moves it and returns the distance covered. Type 0 then
                        // damages the first unit inside its hit radius and removes itself.
                        for (int distance = getEnemySpeed(enemy); distance > 0
                                && (!enemyAtTarget(enemy) || chooseNextTile(enemy)); distance -= stepEnemy(enemy, distance)) {
                        }
                        for (int unit = 0; unit < getUnitCount(); unit++) {
                            if (Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[unit][0], units[unit][1]) < hitRadiusSq(enemy)) {
                                int damage = damageUnit(unit, getEnemyDamage(enemy), false, false, true);
                                removeEnemy(enemy, true);
                                Level.showMessageOnce(11, damage);
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                        switch (enemies[enemy][4]) {
                            case 2:
                                meleeAttack(enemy);
                                break;
                            default:
                                for (int distance = getEnemySpeed(enemy); distance > 0
                                        && (!enemyAtTarget(enemy) || chooseNextTile(enemy)); distance -= stepEnemy(enemy, distance)) {
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (enemies[enemy][4]) {
                            // Type 2 fires its aimed shot at the tile centre under the victim on
                            // the hit frame and returns to mode 0 when the animation ends.
                            case 1:
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    int victim = getEnemyVictim(enemy);
                                    fireAimedShot(enemy, Level.tileToPixelX(Level.tileXFromPixel(units[victim][0])), Level.tileToPixelY(Level.tileYFromPixel(units[victim][1])));
                                }
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            default:
                                // The timer counts down every frame; at a tile with the timer
                                // expired the enemy looks for a unit 160 to 288 pixels away, faces
                                // it, sets a 20–80 timer and starts shooting. A next tile is still
                                // chosen after that.
                                setEnemyTimer(enemy, getEnemyTimer(enemy) - 1);
                                for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                                    if (enemyAtTarget(enemy) && getEnemyTimer(enemy) <= 0) {
                                        for (int unit = 0; unit < getUnitCount(); unit++) {
                                            int d = Level.distanceSquared(units[unit][0], units[unit][1], enemies[enemy][0], enemies[enemy][1]);
                                            if (d >= 25600 && d <= 82944) {
                                                setEnemyDirection(enemy, MathUtil.angleToDir(MathUtil.atan2(
                                                        Level.deltaX(units[unit][0], enemies[enemy][0]),
                                                        -Level.deltaY(units[unit][1], enemies[enemy][1]))));
                                                setEnemyTimer(enemy, MathUtil.randomRange(20, 80));
                                                setEnemyVictim(enemy, unit);
                                                setEnemyMode(enemy, 1);
                                                break;
                                            }
                                        }
                                        if (!chooseNextTile(enemy)) {
                                            break;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (enemies[enemy][4]) {
                            case 1:
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    fireEnemyShot(enemy);
                                }
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            case 2:
                                meleeAttack(enemy);
                                break;
                            default:
                                for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                                    if (enemyAtTarget(enemy)) {
                                        // At each tile a 20 percent chance to look at the next
                                        // tile in its direction; if that tile is walkable and no
                                        // other active enemy stands there it starts shooting.
                                        // Either way movement ends for this frame.
                                        if (MathUtil.randomBelow(100) < 20) {
                                            int aheadX = Level.tileXFromPixel(enemies[enemy][0]);
                                            int aheadY = Level.tileYFromPixel(enemies[enemy][1]);
                                            switch (enemies[enemy][2]) {
                                                case 0:
                                                    aheadX = Level.nextX(aheadX);
                                                    break;
                                                case 1:
                                                    aheadX = Level.nextX(aheadX);
                                                    aheadY = Level.nextY(aheadY);
                                                    break;
                                                case 2:
                                                    aheadY = Level.nextY(aheadY);
                                                    break;
                                                case 3:
                                                    aheadX = Level.prevX(aheadX);
                                                    aheadY = Level.nextY(aheadY);
                                                    break;
                                                case 4:
                                                    aheadX = Level.prevX(aheadX);
                                                    break;
                                                case 5:
                                                    aheadX = Level.prevX(aheadX);
                                                    aheadY = Level.prevY(aheadY);
                                                    break;
                                                case 6:
                                                    aheadY = Level.prevY(aheadY);
                                                    break;
                                                case 7:
                                                    aheadX = Level.nextX(aheadX);
                                                    aheadY = Level.prevY(aheadY);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (isWalkable(aheadX, aheadY, false)) {
                                                boolean free = true;
                                                for (int j = 0; j < activeCount; j++) {
                                                    int other = activeEnemies[j];
                                                    if (isEnemyAlive(other) && other != enemy
                                                            && Level.tileXFromPixel(enemies[other][0]) == aheadX
                                                            && Level.tileYFromPixel(enemies[other][1]) == aheadY) {
                                                        free = false;
                                                        break;
                                                    }
                                                }
                                                if (free) {
                                                    setEnemyMode(enemy, 1);
                                                }
                                            }
                                            break;
                                        }
                                        if (!chooseNextTile(enemy)) {
                                            break;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (enemies[enemy][4]) {
                            // Mode 0 falls through to walking below; melee and unknown modes leave
                            // through the label and skip walking.
                            case 0:
                                break;
                            case 2:
                                meleeAttack(enemy);
                                break typeSwitch;
                            case 3: {
                                // A waiting type 4 wakes when its timer runs out or a unit comes
                                // within attack range, then walks in the same frame.
                                setEnemyTimer(enemy, getEnemyTimer(enemy) - 1);
                                boolean wake = getEnemyTimer(enemy) <= 0;
                                if (!wake) {
                                    for (int unit = 0; unit < getUnitCount(); unit++) {
                                        if (Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[unit][0], units[unit][1]) < attackRangeSq(enemy)) {
                                            wake = true;
                                            break;
                                        }
                                    }
                                }
                                if (wake) {
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            }
                            default:
                                break typeSwitch;
                        }
                        for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                            if (enemyAtTarget(enemy)) {
                                // At each tile a 10 percent chance to wait again; mode 3 sets the
                                // random timer.
                                if (MathUtil.randomBelow(100) < 10) {
                                    setEnemyMode(enemy, 3);
                                    break;
                                }
                                if (!chooseNextTile(enemy)) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        switch (enemies[enemy][4]) {
                            case 2: {
                                // While the victim stays in range type 5 drains it with piercing
                                // damage, adding what it dealt to the total in the timer's upper
                                // bits and keeping the growth step in the low byte; above 200 it
                                // removes itself, so 190 stored plus 15 dealt ends it. Out of
                                // range it returns to mode 0.
                                int victim = getEnemyVictim(enemy);
                                if (Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[victim][0], units[victim][1]) < attackRangeSq(enemy)) {
                                    int damage = damageUnit(victim, getEnemyDamage(enemy), true, false, true);
                                    int total = (getEnemyTimer(enemy) >> 8) + damage;
                                    if (total > 200) {
                                        removeEnemy(enemy, true);
                                    } else {
                                        setEnemyTimer(enemy, total << 8 | getEnemyTimer(enemy) & 0xff);
                                    }
                                    Level.showMessageOnce(16, damage);
                                    break;
                                }
                                setEnemyMode(enemy, 0);
                                break;
                            }
                            default:
                                // The same walk as the other types, with enemyAtTarget written
                                // out.
                                for (int distance = getEnemySpeed(enemy); distance > 0
                                        && (enemies[enemy][0] != getEnemyTargetX(enemy) || enemies[enemy][1] != getEnemyTargetY(enemy)
                                                || chooseNextTile(enemy)); distance -= stepEnemy(enemy, distance)) {
                                }
                                break;
                        }
                        break;
                    case 6:
                        // Thief: follows the player's trail, steals an item and runs back
                        switch (enemies[enemy][4]) {
                            case 2:
                                // Recording stops once the thief attacks, so the trail it flees
                                // back along stays fixed.
                                noWaypoints = true;
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    int victim = getEnemyVictim(enemy);
                                    // Steals one random powerup bit, storing 103 in its timer and
                                    // showing the bit's pickup code through setStolenItem; with
                                    // none it takes a bomb (timer 102), then a key (timer 100),
                                    // else 1000 score clamped at 0. The timer is the cell code
                                    // dropped when it is killed with loot.
                                    if (getUnitPowerups(victim) != 0) {
                                        int powerups = getUnitPowerups(victim);
                                        int pick = MathUtil.randomBelow(MathUtil.bitCount(powerups));
                                        for (int bit = 0; bit < 32; bit++) {
                                            if ((powerups & 1 << bit) != 0 && pick-- == 0) {
                                                units[victim][11] &= ~(1 << bit);
                                                LevelView.requestPanelRedraw();
                                                setEnemyTimer(enemy, 103);
                                                int item = 104;
                                                switch (1 << bit) {
                                                    case 1:
                                                        item = 108;
                                                        break;
                                                    case 2:
                                                        item = 104;
                                                        break;
                                                    case 4:
                                                        item = 105;
                                                        break;
                                                    case 8:
                                                        item = 109;
                                                        break;
                                                    case 16:
                                                        item = 106;
                                                        break;
                                                    case 32:
                                                        item = 107;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                Level.setStolenItem(item);
                                                break;
                                            }
                                        }
                                    } else if (Level.getBombCount() > 0) {
                                        Level.setBombCount(Level.getBombCount() - 1);
                                        setEnemyTimer(enemy, 102);
                                    } else if (Level.getKeyCount() > 0) {
                                        Level.setKeyCount(Level.getKeyCount() - 1);
                                        setEnemyTimer(enemy, 100);
                                    } else {
                                        Level.setScore(MathUtil.max(Level.getScore() - 1000, 0));
                                    }
                                    GameEngine.playSound(8);
                                    Level.showMessage(25);
                                }
                                // After the steal animation it flees: mode 5, one waypoint back,
                                // facing reversed.
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    setEnemyMode(enemy, 5);
                                    waypointStart--;
                                    setEnemyDirection(enemy, enemies[enemy][2] + 4 & 7);
                                    setEnemyTargetX(enemy, Level.tileToPixelX(waypointX(waypointStart)));
                                    setEnemyTargetY(enemy, Level.tileToPixelY(waypointY(waypointStart)));
                                }
                                break;
                            case 4:
                                // Stays hidden until spawnTimer runs out or the trail reaches 54
                                // entries, then appears at the first waypoint and follows from
                                // entry 1.
                                if (spawnTimer-- != 0 && waypointEnd < 54) {
                                    break;
                                }
                                setEnemyMode(enemy, 0);
                                GameEngine.playSound(8);
                                setEnemyX(enemy, Level.tileToPixelX(waypointX(0)));
                                setEnemyY(enemy, Level.tileToPixelY(waypointY(0)));
                                setEnemyTargetX(enemy, enemies[enemy][0]);
                                setEnemyTargetY(enemy, enemies[enemy][1]);
                                waypointStart = 1;
                                break;
                            case 5:
                                // Walks back along the trail one waypoint per tile reached and
                                // vanishes without loot after entry 0.
                                for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                                    if (enemyAtTarget(enemy)) {
                                        if (waypointStart <= 0) {
                                            removeEnemy(enemy, false);
                                            Level.showMessage(26);
                                            break;
                                        }
                                        waypointStart--;
                                        setEnemyTarget(enemy, waypointX(waypointStart), waypointY(waypointStart), -1);
                                    }
                                }
                                break;
                            default:
                                // Follows the trail while entries remain ahead, jumping straight
                                // to the entry after a code-60 waypoint in the same way the leader
                                // was moved by teleport. With no trail left it chases the player
                                // through chooseNextTile.
                                for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                                    if (enemyAtTarget(enemy)) {
                                        if (waypointStart + 1 < waypointEnd) {
                                            if (Level.getCellCode(waypointX(waypointStart), waypointY(waypointStart)) == 60) {
                                                waypointStart++;
                                                setEnemyX(enemy, Level.tileToPixelX(waypointX(waypointStart)));
                                                setEnemyY(enemy, Level.tileToPixelY(waypointY(waypointStart)));
                                            }
                                            waypointStart++;
                                            setEnemyTarget(enemy, waypointX(waypointStart), waypointY(waypointStart), -1);
                                        } else if (!chooseNextTile(enemy)) {
                                            break;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 7:
                        // Type 7's timer counts down every frame in every mode.
                        setEnemyTimer(enemy, getEnemyTimer(enemy) - 1);
                        switch (enemies[enemy][4]) {
                            case 1:
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    int victim = getEnemyVictim(enemy);
                                    fireAimedShot(enemy, Level.tileToPixelX(Level.tileXFromPixel(units[victim][0])), Level.tileToPixelY(Level.tileYFromPixel(units[victim][1])));
                                }
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    resetAttackDelay(enemy);
                                    setEnemyMode(enemy, 7);
                                }
                                break typeSwitch;
                            case 2:
                                // Cone attack on the hit frame: the leader is damaged if within
                                // 192 pixels and less than 128 angle units either side of the
                                // facing. Both angles are cut to 0..511 and the difference wrapped
                                // into -256..256, so 500 against 128 gives 372, wrapped to -140,
                                // outside the cone.
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    int dx = Level.deltaX(units[0][0], enemies[enemy][0]);
                                    int dy = Level.deltaY(units[0][1], enemies[enemy][1]);
                                    if (dx * dx + dy * dy < 36864) {
                                        int facingAngle = MathUtil.dirToAngle(enemies[enemy][2]);
                                        int diff = (MathUtil.atan2(dx, -dy) & 0x1ff) - (facingAngle & 0x1ff);
                                        if (diff >= 0) {
                                            if (diff > 256) {
                                                diff -= 512;
                                            }
                                        } else if (diff < -256) {
                                            diff += 512;
                                        }
                                        if (MathUtil.abs(diff) < 128) {
                                            damageUnit(0, getEnemyDamage(enemy), false, false, true);
                                        }
                                    }
                                }
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    resetAttackDelay(enemy);
                                    setEnemyMode(enemy, 11);
                                }
                                break typeSwitch;
                            case 6:
                                // Mode 6 faces the victim every frame; the check after the switch
                                // turns it into shooting (mode 1) when the timer runs out.
                                faceVictim(enemy);
                                break;
                            case 7:
                            case 11:
                                // Recovery after an attack: once the timer runs out it gets a new
                                // delay from cosineInterp on its level and walks again.
                                if (getEnemyTimer(enemy) <= 0) {
                                    setEnemyTimer(enemy, MathUtil.cosineInterp(getEnemyLevel(enemy), 80, 40));
                                    setEnemyMode(enemy, 0);
                                }
                                break typeSwitch;
                            case 8:
                                // Ground slam on the hit frame: three points 128 pixels away,
                                // placed by facing, each getting a blast if its cell is floor,
                                // plus a view shake.
                                if (LevelView.isMonsterHitFrame(enemy)) {
                                    int x = enemies[enemy][0];
                                    int x3 = x;
                                    int x2 = x;
                                    int x1 = x;
                                    int y = enemies[enemy][1];
                                    int y3 = y;
                                    int y2 = y;
                                    int y1 = y;
                                    int left = enemies[enemy][0] - 128;
                                    int right = enemies[enemy][0] + 128;
                                    int top = enemies[enemy][1] - 128;
                                    int bottom = enemies[enemy][1] + 128;
                                    switch (enemies[enemy][2]) {
                                        case 0:
                                            x2 = right;
                                            y1 = top;
                                            y3 = bottom;
                                            break;
                                        case 1:
                                            x2 = right;
                                            x1 = right;
                                            x3 = left;
                                            y1 = top;
                                            y3 = bottom;
                                            y2 = bottom;
                                            break;
                                        case 2:
                                            x1 = right;
                                            x3 = left;
                                            y2 = bottom;
                                            break;
                                        case 3:
                                            x1 = right;
                                            x3 = left;
                                            x2 = left;
                                            y2 = bottom;
                                            y1 = bottom;
                                            y3 = top;
                                            break;
                                        case 4:
                                            x2 = left;
                                            y1 = bottom;
                                            y3 = top;
                                            break;
                                        case 5:
                                            x2 = left;
                                            x1 = left;
                                            x3 = right;
                                            y1 = bottom;
                                            y3 = top;
                                            y2 = top;
                                            break;
                                        case 7:
                                            x1 = left;
                                            x3 = right;
                                            x2 = right;
                                            y2 = top;
                                            y1 = top;
                                            y3 = bottom;
                                            break;
                                        default:
                                            x1 = left;
                                            x3 = right;
                                            y2 = top;
                                            break;
                                    }
                                    if (Level.isFloor(Level.getCell(Level.tileXFromPixel(x1), Level.tileYFromPixel(y1)))) {
                                        spawnBlast(enemy, x1, y1);
                                    }
                                    if (Level.isFloor(Level.getCell(Level.tileXFromPixel(x2), Level.tileYFromPixel(y2)))) {
                                        spawnBlast(enemy, x2, y2);
                                    }
                                    if (Level.isFloor(Level.getCell(Level.tileXFromPixel(x3), Level.tileYFromPixel(y3)))) {
                                        spawnBlast(enemy, x3, y3);
                                    }
                                    LevelView.setShake(20, 2);
                                }
                                if (LevelView.isMonsterAnimDone(enemy)) {
                                    resetAttackDelay(enemy);
                                    setEnemyMode(enemy, 11);
                                }
                                break typeSwitch;
                            // Mode 9 only waits; the check after the switch starts the charge
                            // (mode 10) when the timer runs out.
                            case 9:
                                break;
                            case 10: {
                                // Charge: up to 40 pixels a frame; it stops at its target, when
                                // nothing moved, or within 192 pixels of the victim, then targets
                                // its current tile and slams (mode 8).
                                int moved;
                                for (int distance = 40; distance > 0; distance -= moved) {
                                    moved = stepEnemy(enemy, distance);
                                    int victim = getEnemyVictim(enemy);
                                    if (enemyAtTarget(enemy) || moved == 0
                                            || Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[victim][0], units[victim][1]) < 36864) {
                                        setEnemyTarget(enemy, Level.tileXFromPixel(enemies[enemy][0]), Level.tileYFromPixel(enemies[enemy][1]),
                                                enemies[enemy][2]);
                                        setEnemyMode(enemy, 8);
                                        break;
                                    }
                                }
                                break typeSwitch;
                            }
                            case 12:
                                // Dying: removed without loot once its animation and 200-frame
                                // timer end, and the formation returns to 0.
                                if (LevelView.isMonsterAnimDone(enemy) && getEnemyTimer(enemy) <= 0) {
                                    removeEnemy(enemy, false);
                                    formation = 0;
                                }
                                break typeSwitch;
                            default:
                                // The leader within 96 pixels starts a melee attack at once.
                                if (Level.distanceSquared(units[0][0], units[0][1], enemies[enemy][0], enemies[enemy][1]) <= 9216) {
                                    setEnemyVictim(enemy, 0);
                                    faceVictim(enemy);
                                    setEnemyMode(enemy, 2);
                                    break typeSwitch;
                                }
                                for (int distance = getEnemySpeed(enemy); distance > 0; distance -= stepEnemy(enemy, distance)) {
                                    if (enemyAtTarget(enemy)) {
                                        if (getEnemyTimer(enemy) <= 0) {
                                            // Try to line up with the player for a charge
                                            resetAttackDelay(enemy);
                                            setEnemyVictim(enemy, 0);
                                            boolean charging = false;
                                            int victim = getEnemyVictim(enemy);
                                            int victimX = units[victim][0];
                                            int victimY = units[victim][1];
                                            int dx = Level.deltaX(victimX, enemies[enemy][0]);
                                            int dy = Level.deltaY(victimY, enemies[enemy][1]);
                                            // With the leader within 448 pixels, a 70 percent
                                            // chance to set up a charge. The goal lies on the line
                                            // from the enemy in the nearest of eight directions
                                            // toward the leader: at the leader's column for
                                            // directions 0 and 4, its row for 2 and 6, and for
                                            // diagonals at its column when |dx| < |dy| and its row
                                            // otherwise.
                                            if (dx * dx + dy * dy < 200704 && MathUtil.randomBelow(100) < 70) {
                                                int dir = MathUtil.angleToDir(MathUtil.atan2(dx, -dy));
                                                int goalX = enemies[enemy][0];
                                                int goalY = enemies[enemy][1];
                                                switch (dir) {
                                                    case 0:
                                                    case 4:
                                                        goalX = victimX;
                                                        break;
                                                    case 1:
                                                    case 3:
                                                    case 5:
                                                    case 7:
                                                        if (MathUtil.abs(dx) < MathUtil.abs(dy)) {
                                                            goalX = victimX;
                                                            if (dx > 0 && dy > 0 || dx < 0 && dy < 0) {
                                                                goalY += dx;
                                                                break;
                                                            }
                                                            goalY -= dx;
                                                            break;
                                                        }
                                                        goalY = victimY;
                                                        if (dx > 0 && dy > 0 || dx < 0 && dy < 0) {
                                                            goalX += dy;
                                                            break;
                                                        }
                                                        goalX -= dy;
                                                        break;
                                                    case 2:
                                                    case 6:
                                                        goalY = victimY;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                int goalTileX = Level.tileXFromPixel(goalX);
                                                int goalTileY = Level.tileYFromPixel(goalY);
                                                int goalPixelX = Level.tileToPixelX(goalTileX);
                                                int goalPixelY = Level.tileToPixelY(goalTileY);
                                                int dxGoal = Level.deltaX(victimX, goalPixelX);
                                                int dyGoal = Level.deltaY(victimY, goalPixelY);
                                                // The goal's tile centre must be within 192 pixels
                                                // of the leader and every tile from the enemy to it
                                                // walkable for a large enemy; the goal is then
                                                // extended by up to two more walkable tiles the same
                                                // way.
                                                if (dxGoal * dxGoal + dyGoal * dyGoal < 36864) {
                                                    boolean clear = true;
                                                    int x = Level.tileXFromPixel(enemies[enemy][0]);
                                                    int y = Level.tileYFromPixel(enemies[enemy][1]);
                                                    int dirX = 0;
                                                    if (goalTileX > x) {
                                                        dirX = 1;
                                                    } else if (goalTileX < x) {
                                                        dirX = -1;
                                                    }
                                                    int dirY = 0;
                                                    if (goalTileY > y) {
                                                        dirY = 1;
                                                    } else if (goalTileY < y) {
                                                        dirY = -1;
                                                    }
                                                    while (clear && (x != goalTileX || y != goalTileY)) {
                                                        clear &= isWalkable(x, y, true);
                                                        x += dirX;
                                                        y += dirY;
                                                    }
                                                    for (int extra = 0; extra < 2
                                                            && isWalkable(x + extra * dirX, y + extra * dirY, true); extra++) {
                                                        goalTileX += dirX;
                                                        goalTileY += dirY;
                                                    }
                                                    if (clear) {
                                                        setEnemyTarget(enemy, goalTileX, goalTileY, -1);
                                                        setEnemyMode(enemy, 9);
                                                        charging = true;
                                                    }
                                                }
                                            }
                                            // Without a charge it faces the leader (mode 6) and
                                            // shoots when the timer runs out.
                                            if (!charging) {
                                                setEnemyMode(enemy, 6);
                                            }
                                            break;
                                        }
                                        if (!chooseNextTile(enemy)) {
                                            break;
                                        }
                                    }
                                }
                                break typeSwitch;
                        }
                        // Modes 6 and 9 end when the timer runs out: 6 becomes shooting, 9 becomes
                        // charging.
                        if (getEnemyTimer(enemy) <= 0) {
                            if (enemies[enemy][4] == 6) {
                                setEnemyMode(enemy, 1);
                                break;
                            }
                            setEnemyMode(enemy, 10);
                        }
                        break;
                    case 8: {
                        // Boss counters advance every frame; the enrage flag is set when
                        // enrageTimer counts down to 0.
                        int playerTileX = Level.tileXFromPixel(units[0][0]);
                        bossTimer++;
                        bodyFrame++;
                        headFrame++;
                        ageTicks++;
                        if (enrageTimer > 0 && --enrageTimer == 0) {
                            enraged = true;
                        }
                        switch (enemies[enemy][4]) {
                            case 1: {
                                // Walks and spits a shot from the head on the head hit frame,
                                // aimed by headFacing; back to idle when the head animation ends.
                                walkBoss();
                                updateHeadFacing();
                                if (LevelView.isHeadHitFrame()) {
                                    int[] shot = fireEnemyShot(enemy);
                                    if (shot != null) {
                                        shot[0] = getHeadX();
                                        shot[1] = getHeadY();
                                        shot[4] = headFacing;
                                    }
                                }
                                if (LevelView.isHeadAnimDone()) {
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            }
                            case 2:
                                // The body slam rises and falls by the view's offset tables; its
                                // body hit frame shakes the view and starts the slam timeline at
                                // the boss's x.
                                setEnemyY(bossSlot, 96 + LevelView.dragonYOffsets[1][MathUtil.min(bodyFrame, 12)]);
                                headBobY = LevelView.dragonYOffsets[2][bodyFrame % 13];
                                updateHeadFacing();
                                if (LevelView.isBodyHitFrame()) {
                                    LevelView.setShake(44, 3);
                                    slamTicks = 0;
                                    slamX = enemies[enemy][0];
                                    slamHit = false;
                                }
                                if (LevelView.isBodyAnimDone()) {
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            case 13:
                            case 15: {
                                walkBoss();
                                if (LevelView.isHeadHitFrame()) {
                                    int[] shot = fireEnemyShot(enemy);
                                    if (shot != null) {
                                        shot[0] = getHeadX();
                                        shot[1] = getHeadY();
                                        shot[4] = headFacing;
                                    }
                                }
                                if (LevelView.isHeadAnimDone()) {
                                    // Each finished head animation counts one burst shot; the head
                                    // animation restarts until burstLimit, then the boss idles.
                                    if (++burstCount >= burstLimit) {
                                        setEnemyMode(enemy, 0);
                                        break;
                                    }
                                    headFrame = 0;
                                }
                                break;
                            }
                            case 14:
                                walkBoss();
                                swapSway();
                                updateHeadFacing();
                                // Exact x equality is reachable since stepEnemy snaps onto the
                                // target.
                                if (enemies[enemy][0] == getEnemyTargetX(enemy)) {
                                    setEnemyMode(enemy, 15);
                                }
                                break;
                            case 16:
                            case 17:
                                swapSway();
                                updateHeadFacing();
                                // Waits until bossTimer, set to -40, reaches 0. Leaving enraged
                                // mode 17 also opens all doors, releases switches 6 and 17, places
                                // their force field rings and flashes the screen.
                                if (bossTimer >= 0) {
                                    if (enemies[enemy][4] == 17) {
                                        Level.openAllDoors(true);
                                        Level.releaseSwitch(6);
                                        Level.releaseSwitch(17);
                                        Level.placeForceFieldRing(6, 1, false);
                                        Level.placeForceFieldRing(17, 1, false);
                                        Level.flashScreen(5, 7867392);
                                        enraged = false;
                                    }
                                    setEnemyMode(enemy, 0);
                                }
                                break;
                            case 18:
                                // Death follows the offset tables for its first frames and
                                // requests level state 11 when bossTimer reaches 200.
                                setEnemyY(bossSlot, 96 + LevelView.dragonYOffsets[3][MathUtil.min(bossTimer, 7)]);
                                headBobY = LevelView.dragonYOffsets[4][MathUtil.min(bossTimer, 7)];
                                updateHeadFacing();
                                if (bossTimer == 200) {
                                    Level.requestState(11);
                                }
                                break;
                            default: {
                                // Idle: walks under the player's column clamped to tiles 9..14,
                                // and turns the neck toward the player in steps of 4 within
                                // 220..292 once the head is more than 32 pixels off.
                                setEnemyTarget(bossSlot, MathUtil.max(MathUtil.min(playerTileX, 14), 9),
                                        Level.tileYFromPixel(enemies[bossSlot][1]), -1);
                                walkBoss();
                                swapSway();
                                int offset = units[0][0] - getHeadX();
                                if (offset > 32) {
                                    neckAngle = MathUtil.max(neckAngle - 4, 220);
                                } else if (offset < -32) {
                                    neckAngle = MathUtil.min(neckAngle + 4, 292);
                                }
                                // Neck vector of length 192 pixels from neckAngle.
                                neckX = MathUtil.sin(neckAngle) * 192 >> 16;
                                neckY = -(MathUtil.cos(neckAngle) * 192 >> 16);
                                updateHeadFacing();
                                // When the wait ends it picks an attack: with the leader at y 864
                                // or less, first a 50 percent body slam; otherwise a roll of 0..99
                                // gives the dash (14) above 60 at damage level 4, a burst (13)
                                // below 40 once damaged, and a head shot (1) in all other cases.
                                if (bossTimer >= 0) {
                                    if (units[0][1] <= 864 && MathUtil.randomBelow(2) == 0) {
                                        setEnemyMode(bossSlot, 2);
                                        break;
                                    }
                                    int roll = MathUtil.randomBelow(100);
                                    if (getBossDamageLevel() == 4 && roll > 60) {
                                        setEnemyMode(bossSlot, 14);
                                        break;
                                    }
                                    if (getBossDamageLevel() > 0 && roll < 40) {
                                        setEnemyMode(bossSlot, 13);
                                        break;
                                    }
                                    setEnemyMode(bossSlot, 1);
                                }
                                break;
                            }
                        }
                        // Sway eases 3 pixels a frame toward its targets and tilt 21 angle units
                        // toward the facing's angle, so the head moves smoothly between poses.
                        if (swayX < swayTargetX) {
                            swayX = MathUtil.min(swayX + 3, 32);
                        } else if (swayX > swayTargetX) {
                            swayX = MathUtil.max(swayX - 3, -32);
                        }
                        if (swayY < swayTargetY) {
                            swayY = MathUtil.min(swayY + 3, 32);
                        } else if (swayY > swayTargetY) {
                            swayY = MathUtil.max(swayY - 3, -32);
                        }
                        int facingAngle = MathUtil.dirToAngle(headFacing);
                        if (tilt < facingAngle) {
                            tilt = MathUtil.min(tilt + 21, facingAngle);
                        } else if (tilt > facingAngle) {
                            tilt = MathUtil.max(tilt - 21, facingAngle);
                        }
                        int baseX = neckX + swayX;
                        int baseY = neckY + headBobY;
                        // The head sits away from the neck base at a length from linearInterp on
                        // |neckX|, rotated by tilt; the seven segment offsets are placed by
                        // bezierInterp between head and base.
                        int length = MathUtil.linearInterp(MathUtil.abs(neckX), 192, 64, 38);
                        int headX = baseX + (MathUtil.sin(tilt) * length >> 16);
                        int headY = baseY + (MathUtil.cos(tilt) * length >> 16);
                        for (int s = 0; s < 7; s++) {
                            segments[s << 1] = MathUtil.bezierInterp(0, headX, baseX, s);
                            segments[(s << 1) + 1] = MathUtil.bezierInterp(length, headY, baseY, s);
                        }
                        // The slam timeline spreads blasts outward on two rows: one at slamX at
                        // tick 20, four at ±128 and ±64 at tick 22, four at ±256 and ±192 at tick
                        // 24. They share slamHit, so after one hurts a unit the rest deal nothing.
                        switch (slamTicks++) {
                            case 20:
                                spawnBlast(bossSlot, slamX, 640);
                                break;
                            case 22:
                                spawnBlast(bossSlot, slamX - 128, 640);
                                spawnBlast(bossSlot, slamX + 128, 640);
                                spawnBlast(bossSlot, slamX - 64, 768);
                                spawnBlast(bossSlot, slamX + 64, 768);
                                break;
                            case 24:
                                spawnBlast(bossSlot, slamX - 256, 640);
                                spawnBlast(bossSlot, slamX + 256, 640);
                                spawnBlast(bossSlot, slamX - 192, 768);
                                spawnBlast(bossSlot, slamX + 192, 768);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Walking modes show the walk or idle animation depending on whether the enemy
                // moved this frame.
                if (enemies[enemy][4] == 0 || enemies[enemy][4] == 5) {
                    if (enemies[enemy][0] == oldX && enemies[enemy][1] == oldY) {
                        setEnemyAnim(enemy, 0);
                    } else {
                        setEnemyAnim(enemy, 1);
                    }
                }
            }
        }
    }

    /**
     * On the hit frame the victim takes non-piercing damage if still within attack range, with a
     * popup chosen by type; the enemy returns to mode 0 when the animation ends.
     */
    private static void meleeAttack(int enemy) {
        if (LevelView.isMonsterHitFrame(enemy)) {
            int victim = getEnemyVictim(enemy);
            if (Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], units[victim][0], units[victim][1]) < attackRangeSq(enemy)) {
                int damage = damageUnit(victim, getEnemyDamage(enemy), false, false, true);
                int popup;
                switch (enemies[enemy][3]) {
                    case 2:
                        popup = 13;
                        break;
                    case 3:
                        popup = 14;
                        break;
                    case 4:
                        popup = 15;
                        break;
                    default:
                        popup = 12;
                        break;
                }
                Level.showMessageOnce(popup, damage);
            }
        }
        if (LevelView.isMonsterAnimDone(enemy)) {
            setEnemyMode(enemy, 0);
        }
    }

    public static boolean isEnemyVisible(int enemy) {
        // A hidden enemy (mode 4) is not visible even inside the view.
        return enemies[enemy][4] != 4
                && LevelView.isTileInView(Level.tileXFromPixel(enemies[enemy][0]), Level.tileYFromPixel(enemies[enemy][1]));
    }

    private static void resetAttackDelay(int enemy) {
        // Delay until the next attack, from cosineInterp on the enemy level.
        setEnemyTimer(enemy, MathUtil.cosineInterp(getEnemyLevel(enemy), 30, 13));
    }

    /**
     * Returns null when the bullet pool is full. The default kind 3 starts 16 pixels toward -y;
     * speed is 40 for type 2 and 60 for others, and the owner is the enemy slot.
     */
    private static int[] fireEnemyShot(int enemy) {
        int[] shot = allocateBullet();
        if (shot != null) {
            int kind;
            switch (enemies[enemy][3]) {
                case 2:
                    kind = 4;
                    break;
                case 7:
                    kind = 6;
                    break;
                case 8:
                    kind = 13;
                    break;
                default:
                    kind = 3;
                    break;
            }
            shot[2] = kind;
            int lift = 0;
            if (shot[2] == 3) {
                lift = -16;
            }
            shot[0] = enemies[enemy][0];
            shot[1] = enemies[enemy][1] + lift;
            shot[3] = enemyStats[enemyStatsRow(enemy)][3];
            shot[4] = enemies[enemy][2];
            int speed;
            switch (enemies[enemy][3]) {
                case 2:
                    speed = 40;
                    break;
                default:
                    speed = 60;
                    break;
            }
            shot[5] = speed;
            shot[6] = 0;
            shot[7] = enemy;
        }
        return shot;
    }

    /**
     * Stores the target point and exact angle that updateProjectile uses to fly kinds 4 and 6 and
     * snap them at the point; shot[4] gets the nearest of the eight directions.
     */
    private static void fireAimedShot(int enemy, int x, int y) {
        int[] shot = fireEnemyShot(enemy);
        if (shot != null) {
            shot[8] = x;
            shot[9] = y;
            shot[10] = MathUtil.atan2(Level.deltaX(x, enemies[enemy][0]), -Level.deltaY(y, enemies[enemy][1]));
            shot[4] = MathUtil.angleToDir(shot[10]);
        }
    }

    // Moves the enemy toward its target, starting an attack or backing off on collisions.
    private static int stepEnemy(int enemy, int distance) {
        int prevX = enemies[enemy][0];
        int prevY = enemies[enemy][1];
        int moved = moveToward(enemies[enemy], distance);
        boolean attacked = false;
        // Type 0 never starts an attack here. Others attack a unit inside their hit radius or,
        // when this step covered under three quarters of the distance (it reached its target), a
        // unit within attack range of the target; distance 20 with 14 moved counts. Type 7 only
        // attacks the leader. An attack undoes the step.
        if (enemies[enemy][3] != 0) {
            boolean shortStep = moved < distance * 3 >> 2;
            for (int unit = 0; unit < getUnitCount(); unit++) {
                if (Level.distanceSquared(units[unit][0], units[unit][1], enemies[enemy][0], enemies[enemy][1]) >= hitRadiusSq(enemy)
                        && (!shortStep || Level.distanceSquared(units[unit][0], units[unit][1], getEnemyTargetX(enemy),
                                getEnemyTargetY(enemy)) >= attackRangeSq(enemy))
                        || enemies[enemy][3] == 7 && unit != 0) {
                    continue;
                }
                setEnemyX(enemy, prevX);
                setEnemyY(enemy, prevY);
                setEnemyMode(enemy, 2);
                setEnemyVictim(enemy, unit);
                faceVictim(enemy);
                attacked = true;
                break;
            }
        }
        // Otherwise, moving inside another live enemy's contact radius while getting closer undoes
        // the step; a type 7 instead removes the other enemy with its loot and keeps its position.
        if (!attacked) {
            boolean blocked = false;
            for (int i = 0; i < activeCount && !blocked; i++) {
                int other = activeEnemies[i];
                if (isEnemyAlive(other) && enemy != other) {
                    int d = Level.distanceSquared(enemies[other][0], enemies[other][1], enemies[enemy][0], enemies[enemy][1]);
                    if (d < collisionRadiusSq(enemy, other) && d < Level.distanceSquared(enemies[other][0], enemies[other][1], prevX, prevY)) {
                        if (enemies[enemy][3] == 7) {
                            removeEnemy(other, true);
                        } else {
                            setEnemyX(enemy, prevX);
                            setEnemyY(enemy, prevY);
                            setEnemyAnim(enemy, 0);
                            blocked = true;
                        }
                    }
                }
            }
        }
        return moved;
    }

    private static void faceVictim(int enemy) {
        int victim = getEnemyVictim(enemy);
        setEnemyDirection(enemy, MathUtil.angleToDir(MathUtil.atan2(Level.deltaX(units[victim][0], enemies[enemy][0]), -Level.deltaY(units[victim][1], enemies[enemy][1]))));
    }

    // Picks the next tile toward (or away from) the player; returns false if the enemy stays.
    private static boolean chooseNextTile(int enemy) {
        int dx = Level.deltaX(units[0][0], enemies[enemy][0]);
        int dy = -Level.deltaY(units[0][1], enemies[enemy][1]);
        boolean large = enemies[enemy][3] == 7;
        int angle;
        // While freeze holds the enemy stays put 90 percent of the time and otherwise heads toward
        // a random angle.
        if (Level.isFreezeActive()) {
            if (MathUtil.randomBelow(100) < 90) {
                return false;
            }
            angle = MathUtil.randomBelow(512);
        } else {
            angle = MathUtil.atan2(dx, dy);
        }
        // Type 7 flees within 160 pixels and between 160 and 448 only turns to face the leader and
        // stays; type 2 flees within 160 and between 160 and 288 moves a quarter turn to one side.
        if (large) {
            int d = Level.distanceSquared(units[0][0], units[0][1], enemies[enemy][0], enemies[enemy][1]);
            if (d < 25600) {
                angle += 256;
            } else if (d < 200704) {
                setEnemyDirection(enemy, MathUtil.angleToDir(angle));
                return false;
            }
        } else if (enemies[enemy][3] == 2) {
            int d = Level.distanceSquared(units[0][0], units[0][1], enemies[enemy][0], enemies[enemy][1]);
            if (d < 25600) {
                angle += 256;
            } else if (d < 82944) {
                angle += MathUtil.randomBelow(2) == 0 ? 128 : -128;
            }
        }
        // Angle to direction: exact axis angles give 6, 0, 2 and 4 and all others the diagonal
        // between, so 100 gives 7 and 300 gives 3.
        angle &= 511;
        int preferred;
        if (angle == 0) {
            preferred = 6;
        } else if (angle < 128) {
            preferred = 7;
        } else if (angle == 128) {
            preferred = 0;
        } else if (angle < 256) {
            preferred = 1;
        } else if (angle == 256) {
            preferred = 2;
        } else if (angle < 384) {
            preferred = 3;
        } else if (angle == 384) {
            preferred = 4;
        } else {
            preferred = 5;
        }
        int tileX = Level.tileXFromPixel(enemies[enemy][0]);
        int tileY = Level.tileYFromPixel(enemies[enemy][1]);
        boolean coin = MathUtil.randomBelow(2) == 0;
        int nextX = tileX;
        int nextY = tileY;
        int up = Level.prevY(tileY);
        int down = Level.nextY(tileY);
        int left = Level.prevX(tileX);
        int right = Level.nextX(tileX);
        // Neighbours are tested for the enemy's size; large enemies ignore reservations and
        // occupancy.
        boolean upFree = isWalkable(tileX, up, large);
        boolean rightFree = isWalkable(right, tileY, large);
        boolean downFree = isWalkable(tileX, down, large);
        boolean leftFree = isWalkable(left, tileY, large);
        int direction = preferred;
        switch (preferred) {
            case 0:
                if (rightFree) {
                    nextX = right;
                    break;
                }
                if (angle < 128 && upFree) {
                    nextY = up;
                    direction = 6;
                    break;
                }
                if (angle > 128 && downFree) {
                    nextY = down;
                    direction = 2;
                }
                break;
            // A diagonal needs both orthogonal neighbours and the diagonal cell free; otherwise it
            // takes one orthogonal step, a coin flip choosing when both are free.
            case 1:
                if (downFree && rightFree && isWalkable(right, down, large)) {
                    nextX = right;
                    nextY = down;
                    break;
                }
                if (downFree && (!rightFree || coin)) {
                    nextY = down;
                    direction = 2;
                    break;
                }
                if (rightFree) {
                    nextX = right;
                    direction = 0;
                }
                break;
            case 2:
                if (downFree) {
                    nextY = down;
                    break;
                }
                if (angle < 256 && rightFree) {
                    nextX = right;
                    direction = 0;
                    break;
                }
                if (angle > 256 && downFree) {
                    nextX = left;
                    direction = 2;
                }
                break;
            case 3:
                if (downFree && leftFree && isWalkable(left, down, large)) {
                    nextX = left;
                    nextY = down;
                    break;
                }
                if (downFree && (!leftFree || coin)) {
                    nextY = down;
                    direction = 2;
                    break;
                }
                if (leftFree) {
                    nextX = left;
                    direction = 4;
                }
                break;
            case 4:
                if (leftFree) {
                    nextX = left;
                    break;
                }
                if (angle > 384 && upFree) {
                    nextY = up;
                    direction = 6;
                    break;
                }
                if (angle < 384 && downFree) {
                    nextY = down;
                    direction = 2;
                }
                break;
            case 5:
                if (upFree && leftFree && isWalkable(left, up, large)) {
                    nextX = left;
                    nextY = up;
                    break;
                }
                if (upFree && (!leftFree || coin)) {
                    nextY = up;
                    direction = 6;
                    break;
                }
                if (leftFree) {
                    nextX = left;
                    direction = 4;
                }
                break;
            case 6:
                if (upFree) {
                    nextY = up;
                    break;
                }
                if (angle < 128 && rightFree) {
                    nextX = right;
                    direction = 0;
                    break;
                }
                if (angle > 384 && leftFree) {
                    nextX = left;
                    direction = 4;
                }
                break;
            case 7:
                if (upFree && rightFree && isWalkable(right, up, large)) {
                    nextX = right;
                    nextY = up;
                    break;
                }
                if (upFree && (!rightFree || coin)) {
                    nextY = up;
                    direction = 6;
                    break;
                }
                if (rightFree) {
                    nextX = right;
                    direction = 0;
                }
                break;
            default:
                break;
        }
        // Staying put returns false so the callers' step loops stop.
        if (nextX == tileX && nextY == tileY) {
            return false;
        }
        setEnemyTarget(enemy, nextX, nextY, direction);
        return true;
    }

    /**
     * Sets the target tile, faces it (derived when -1), and reserves the target plus, for
     * diagonals, the two cells between, matching the reservation pass in updateEnemies.
     */
    private static void setEnemyTarget(int enemy, int tileX, int tileY, int direction) {
        setEnemyTargetX(enemy, Level.tileToPixelX(tileX));
        setEnemyTargetY(enemy, Level.tileToPixelY(tileY));
        if (direction == -1) {
            direction = MathUtil.angleToDir(MathUtil.atan2(Level.deltaX(getEnemyTargetX(enemy), enemies[enemy][0]),
                    -Level.deltaY(getEnemyTargetY(enemy), enemies[enemy][1])));
        }
        setEnemyDirection(enemy, direction);
        blockCell(tileX, tileY);
        switch (direction) {
            case 1:
            case 3:
                blockCell(tileX, Level.prevY(tileY));
                break;
            case 5:
            case 7:
                blockCell(tileX, Level.nextY(tileY));
                break;
            default:
                break;
        }
        switch (direction) {
            case 1:
            case 7:
                blockCell(Level.prevX(tileX), tileY);
                return;
            case 3:
            case 5:
                blockCell(Level.nextX(tileX), tileY);
                break;
            default:
                break;
        }
    }

    /**
     * Large enemies need five open tiles in a plus shape; small ones need an open tile that isn't
     * reserved and holds no enemy.
     */
    public static boolean isWalkable(int tileX, int tileY, boolean large) {
        if (large) {
            int left = Level.prevX(tileX);
            int right = Level.nextX(tileX);
            int up = Level.prevY(tileY);
            int down = Level.nextY(tileY);
            return isOpen(tileX, up) && isOpen(left, tileY) && isOpen(tileX, tileY) && isOpen(right, tileY)
                    && isOpen(tileX, down);
        }
        return isOpen(tileX, tileY) && !isCellBlocked(tileX, tileY) && enemyAtCell(tileX, tileY) == -1;
    }

    /**
     * Like the small-enemy test, with ignoreBlocked skipping the reservation check.
     */
    public static boolean canEnter(int tileX, int tileY, boolean ignoreBlocked) {
        return isOpen(tileX, tileY) && enemyAtCell(tileX, tileY) == -1 && (ignoreBlocked || !isCellBlocked(tileX, tileY));
    }

    private static boolean isOpen(int tileX, int tileY) {
        // Open means no wall, obstacle or enemy barrier.
        return !Level.isWall(tileX, tileY) && !Level.isObstacle(tileX, tileY) && !Level.isEnemyBarrier(tileX, tileY);
    }

    // Converts a map column to a column of the on-screen grid, handling horizontal wrap-around.
    private static int toCellColumn(int tileX) {
        // When the view wraps (first column after last), map columns up to the last visible one
        // follow the wrapped part. Width 40 with a view of 36..3 gives tile 2 → 2 + 40 - 36 = 6
        // and tile 37 → 1.
        if (Level.isWrapX() && LevelView.getFirstColumn() > LevelView.getLastColumn() && tileX <= LevelView.getLastColumn()) {
            return tileX + Level.getWidth() - LevelView.getFirstColumn();
        }
        return tileX - LevelView.getFirstColumn();
    }

    // Converts a map row to a row of the on-screen grid, handling vertical wrap-around.
    private static int toCellRow(int tileY) {
        if (Level.isWrapY() && LevelView.getFirstRow() > LevelView.getLastRow() && tileY <= LevelView.getLastRow()) {
            return tileY + Level.getHeight() - LevelView.getFirstRow();
        }
        return tileY - LevelView.getFirstRow();
    }

    /**
     * Cells outside the grid count as blocked, so small enemies stay on visible tiles.
     */
    private static boolean isCellBlocked(int tileX, int tileY) {
        int row = toCellRow(tileY);
        int col = toCellColumn(tileX);
        if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
            return blockedGrid[row][col];
        }
        return true;
    }

    public static void blockCell(int tileX, int tileY) {
        int row = toCellRow(tileY);
        int col = toCellColumn(tileX);
        if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
            blockedGrid[row][col] = true;
        }
    }

    private static void markUnitCell(int tileX, int tileY) {
        int row = toCellRow(tileY);
        int col = toCellColumn(tileX);
        if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
            unitTargetGrid[row][col] = true;
        }
    }

    /**
     * Outside the grid reads as empty (-1); unitAtCell below does the same.
     */
    private static int enemyAtCell(int tileX, int tileY) {
        int row = toCellRow(tileY);
        int col = toCellColumn(tileX);
        if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
            return enemyGrid[row][col];
        }
        return -1;
    }

    private static int unitAtCell(int tileX, int tileY) {
        int row = toCellRow(tileY);
        int col = toCellColumn(tileX);
        if (row >= 0 && row < LevelView.getRowCount() && col >= 0 && col < LevelView.getColCount()) {
            return unitGrid[row][col];
        }
        return -1;
    }

    public static int getBossSlot() {
        return bossSlot;
    }

    public static void setBossSlot(int slot) {
        bossSlot = slot;
    }

    public static int getBackBodyAnim() {
        return backBodyAnim;
    }

    private static void setBackBodyAnim(int anim) {
        if (backBodyAnim != anim) {
            backBodyAnim = anim;
            bodyFrame = 0;
        }
    }

    public static int getFrontBodyAnim() {
        return frontBodyAnim;
    }

    private static void setFrontBodyAnim(int anim) {
        if (frontBodyAnim != anim) {
            frontBodyAnim = anim;
            bodyFrame = 0;
        }
    }

    public static int getBodyFrame() {
        return bodyFrame;
    }

    /**
     * Head pixel is the boss body plus the neck vector and sway; y also adds the bob.
     */
    public static int getHeadX() {
        return enemies[bossSlot][0] + neckX + swayX;
    }

    public static int getHeadY() {
        return enemies[bossSlot][1] + neckY + swayY + headBobY;
    }

    public static int getHeadFacing() {
        return headFacing;
    }

    public static int getHeadAnim() {
        return headAnim;
    }

    public static int getHeadFrame() {
        return headFrame;
    }

    public static int getSegmentX(int index) {
        return enemies[bossSlot][0] + segments[index << 1];
    }

    public static int getSegmentY(int index) {
        return enemies[bossSlot][1] + segments[(index << 1) + 1];
    }

    public static int getAgeTicks() {
        return ageTicks;
    }

    /**
     * Arms a 1200-frame countdown only when none is running, so repeated calls don't extend it.
     */
    public static void startEnrage() {
        if (enrageTimer == 0) {
            enrageTimer = 1200;
        }
    }

    // Lost health of the boss in quarters (0..4).
    private static int getBossDamageLevel() {
        // Lost health is multiplied by 4 before dividing; max 1000 and health 600 give 1600 / 1000
        // = 1.
        return (getEnemyMaxHealth(bossSlot) - getEnemyHealth(bossSlot) << 2) / getEnemyMaxHealth(bossSlot);
    }

    private static void swapSway() {
        // Once sway reaches its horizontal target, the target flips side; half the time the
        // vertical target flips too, to 32 from below zero and to -32 otherwise.
        if (swayX == swayTargetX) {
            if (swayTargetX < 0) {
                swayTargetX = 32;
            } else {
                swayTargetX = -32;
            }
            if (MathUtil.randomBelow(2) == 0) {
                if (swayTargetY < 0) {
                    swayTargetY = 32;
                    return;
                }
                swayTargetY = -32;
            }
        }
    }

    private static void updateHeadFacing() {
        // The head turns to side 1 or 3 once its offset passes 64 pixels either way, else faces 2.
        if (neckX + swayX > 64) {
            headFacing = 1;
            return;
        }
        if (neckX + swayX < -64) {
            headFacing = 3;
            return;
        }
        headFacing = 2;
    }

    /**
     * One step toward the target; walking body animations and bob while x changed, standing ones
     * at y 96 otherwise.
     */
    private static void walkBoss() {
        int prevX = enemies[bossSlot][0];
        stepEnemy(bossSlot, getEnemySpeed(bossSlot));
        if (enemies[bossSlot][0] != prevX) {
            setBackBodyAnim(9);
            setFrontBodyAnim(13);
            setEnemyY(bossSlot, 96 + LevelView.dragonYOffsets[0][bodyFrame % 8]);
            return;
        }
        setBackBodyAnim(8);
        setFrontBodyAnim(12);
        setEnemyY(bossSlot, 96);
    }

    /**
     * Blasts are kind 14 with the owner's contact damage, speed 0 and direction 6;
     * updateProjectile applies them on their hit frame. A full pool skips the blast.
     */
    private static void spawnBlast(int owner, int x, int y) {
        int[] blast = allocateBullet();
        if (blast != null) {
            blast[2] = 14;
            blast[0] = x;
            blast[1] = y;
            blast[3] = getEnemyDamage(owner);
            blast[4] = 6;
            blast[5] = 0;
            blast[6] = 0;
            blast[7] = owner;
        }
    }

    private static int waypointX(int index) {
        // Entries are tileX << 16 | tileY, so tileY must lie in 0..65535.
        return waypoints[index] >> 16;
    }

    private static int waypointY(int index) {
        return waypoints[index] & 0xffff;
    }

    // Appends a tile to the trail, cutting off any loop back to an already recorded tile.
    private static void recordWaypoint(int tileX, int tileY) {
        // Only the part after waypointStart is searched, so entries the thief has passed stay.
        // Revisiting B in A B C D cuts the trail to A and appends B again. Past 250 entries new
        // tiles are dropped.
        if (!noWaypoints) {
            int packed = tileX << 16 | tileY;
            for (int i = waypointStart + 1; i < waypointEnd; i++) {
                if (waypoints[i] == packed) {
                    waypointEnd = i;
                    break;
                }
            }
            if (waypointEnd < 250) {
                waypoints[waypointEnd++] = packed;
            }
        }
    }

    private static void clearPath(int index) {
        // Empties a path: no entries and index 0.
        paths[index][0] = 0;
        paths[index][1] = 0;
        paths[index][2] = 0;
    }

    private static boolean advancePath(int index) {
        // Moves to the next entry and reports whether it exists.
        paths[index][1]++;
        return paths[index][1] < paths[index][0];
    }

    public static int[] getShell(int index) {
        return shells[index];
    }

    public static int[] getBullet(int index) {
        return bullets[index];
    }

    public static int getShotX(int[] shot) {
        return shot[0];
    }

    public static int getShotY(int[] shot) {
        return shot[1];
    }

    public static int getShotKind(int[] shot) {
        return shot[2];
    }

    public static int getShotDirection(int[] shot) {
        return shot[4];
    }

    public static int getShotFrame(int[] shot) {
        return shot[6];
    }

    public static int getShotTargetX(int[] shot) {
        return shot[8];
    }

    public static int getShotTargetY(int[] shot) {
        return shot[9];
    }

    private static int getOwnerUnit(int[] shot) {
        // Decodes -(unit + 1): owner -3 gives unit 2; enemy owners give -1.
        int owner = shot[7];
        if (owner < 0) {
            return -(owner + 1);
        }
        return -1;
    }

    public static int getOwnerEnemy(int[] shot) {
        // Enemy slots are stored as themselves; unit owners give -1.
        int owner = shot[7];
        if (owner >= 0) {
            return owner;
        }
        return -1;
    }

    public static boolean isBlast(int[] shot) {
        return shot[2] == 14;
    }

    public static boolean isActive(int[] shot) {
        // Kind -1 marks a free slot; any other kind is in flight or animating.
        return shot[2] != -1;
    }

    private static int[] allocateBullet() {
        // Same round-robin as allocateEnemy, returning null when full; the cursor moves to the
        // slot found and ends where it was otherwise. The slot is not marked active, so the caller
        // must set index 2.
        int[] found = null;
        int slot;
        for (slot = bulletCursor + 1; slot < 20; slot++) {
            int[] candidate = bullets[slot];
            if (!isActive(candidate)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            for (slot = 0; slot < bulletCursor; slot++) {
                int[] candidate = bullets[slot];
                if (!isActive(candidate)) {
                    found = candidate;
                    break;
                }
            }
        }
        bulletCursor = slot;
        return found;
    }

    private static int[] allocateShell() {
        // Like allocateBullet for the 12 shells; the cursor slot itself is skipped, so with only
        // that slot free it returns null.
        int[] found = null;
        for (int slot = shellCursor + 1; slot < 12; slot++) {
            int[] candidate = shells[slot];
            if (!isActive(candidate)) {
                found = candidate;
                shellCursor = slot;
                break;
            }
        }
        if (found == null) {
            for (int slot = 0; slot < shellCursor; slot++) {
                int[] candidate = shells[slot];
                if (!isActive(candidate)) {
                    found = candidate;
                    shellCursor = slot;
                    return found;
                }
            }
            return found;
        }
        return found;
    }

    public static void updateProjectiles() {
        // Shells update as player shots and bullets as enemy shots or effects; the flag decides
        // who they hurt.
        for (int i = 0; i < 12; i++) {
            updateProjectile(shells[i], true);
        }
        for (int i = 0; i < 20; i++) {
            updateProjectile(bullets[i], false);
        }
    }

    private static void updateProjectile(int[] shot, boolean fromPlayer) {
        // Advances one projectile by a frame. Frame -1 skips exactly one update; anything farther
        // than half the view from the map focus is freed.
        if (isActive(shot)) {
            if (shot[6] == -1) {
                shot[6] = 0;
                return;
            }
            if (MathUtil.abs(Level.deltaX(LevelView.getMapFocusX(), shot[0])) > LevelView.getHalfWidth()
                    || MathUtil.abs(Level.deltaY(LevelView.getMapFocusY(), shot[1])) > LevelView.getHalfHeight()) {
                shot[2] = -1;
                return;
            }
            int kind = shot[2];
            if (kind == 4 || kind == 6) {
                // Aimed shot flying toward a fixed target point
                int dx = Level.deltaX(shot[8], shot[0]);
                int dy = Level.deltaY(shot[9], shot[1]);
                int angle = shot[10];
                // Moves speed pixels along the stored angle; on crossing the target point kind 6
                // turns into lingering kind 7 with no hit test, while kind 4 checks hits and
                // explodes there.
                shot[0] += shot[5] * MathUtil.sin(angle) >> 16;
                shot[1] -= shot[5] * MathUtil.cos(angle) >> 16;
                int dxAfter = Level.deltaX(shot[8], shot[0]);
                int dyAfter = Level.deltaY(shot[9], shot[1]);
                if (dx >= 0 && dxAfter < 0 || dx <= 0 && dxAfter > 0 || dy >= 0 && dyAfter < 0 || dy <= 0 && dyAfter > 0) {
                    shot[0] = shot[8];
                    shot[1] = shot[9];
                    if (kind == 6) {
                        shot[6] = 0;
                        shot[2] = 7;
                        return;
                    }
                    checkHits(shot, fromPlayer);
                    explode(shot, shot[8], shot[9], fromPlayer);
                }
                return;
            }
            // Kind 7 waits 26 frames, then explodes as a blast at its target point.
            if (kind == 7) {
                shot[6]++;
                if (shot[6] >= 26) {
                    explode(shot, shot[8], shot[9], fromPlayer);
                    return;
                }
            } else {
                shot[6]++;
                // Kind 14 applies its damage on the hit frame unless a slam blast already hurt a
                // unit, and is freed when its animation ends.
                if (kind == 14) {
                    if (LevelView.isProjectileHitFrame(kind, shot[6]) && !slamHit) {
                        applyBlast(shot, fromPlayer);
                    }
                    if (LevelView.isProjectileAnimDone(kind, shot[6])) {
                        shot[2] = -1;
                        return;
                    }
                } else {
                    // Effect kinds 5, 8, 9, 10 and 11 only animate; the rest move straight in
                    // stepSize slices, and the loop returns once a hit has turned the shot into an
                    // effect or freed it.
                    if (kind != 5 && kind != 8 && kind != 9 && kind != 10 && kind != 11 && kind != 14) {
                        int angle = MathUtil.dirToAngle(shot[4]);
                        for (int remaining = shot[5]; remaining > 0; remaining -= stepSize) {
                            if (!(isActive(shot) && shot[2] != 5 && shot[2] != 8 && shot[2] != 9 && shot[2] != 10
                                    && shot[2] != 7 && shot[2] != 11 && shot[2] != 14)) {
                                return;
                            }
                            int step = MathUtil.min(remaining, stepSize);
                            shot[0] += MathUtil.stepX(step, angle);
                            shot[1] += MathUtil.stepY(step, angle);
                            checkHits(shot, fromPlayer);
                            // Player shots also test tiles 21 pixels to each side of their path,
                            // for generators and switches.
                            if (fromPlayer && isActive(shot) && shot[2] != 5) {
                                int x = shot[0];
                                int y = shot[1];
                                int left = x - 21;
                                int right = x + 21;
                                int top = y - 21;
                                int bottom = y + 21;
                                hitTile(shot, x, y);
                                switch (shot[4]) {
                                    case 0:
                                        hitTile(shot, x, top);
                                        hitTile(shot, x, bottom);
                                        break;
                                    case 1:
                                        hitTile(shot, right, top);
                                        hitTile(shot, left, bottom);
                                        break;
                                    case 2:
                                        hitTile(shot, right, y);
                                        hitTile(shot, left, y);
                                        break;
                                    case 3:
                                        hitTile(shot, right, bottom);
                                        hitTile(shot, left, top);
                                        break;
                                    case 4:
                                        hitTile(shot, x, bottom);
                                        hitTile(shot, x, top);
                                        break;
                                    case 5:
                                        hitTile(shot, left, bottom);
                                        hitTile(shot, right, top);
                                        break;
                                    case 6:
                                        hitTile(shot, left, y);
                                        hitTile(shot, right, y);
                                        break;
                                    case 7:
                                        hitTile(shot, left, top);
                                        hitTile(shot, right, bottom);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On the centre tile, player shots break breakable walls on the second
                            // hit, and type 3 and type 2 shooters wear down force fields and
                            // blocks. The shot explodes there unless it is kind 13 on a block, and
                            // any item in the tile takes the hit.
                            if (isActive(shot) && shot[2] != 5) {
                                int tileX = Level.tileXFromPixel(shot[0]);
                                int tileY = Level.tileYFromPixel(shot[1]);
                                int overlay = Level.getCell(tileX, tileY);
                                int tile = Level.getCellCode(tileX, tileY);
                                if (Level.stopsShots(tileX, tileY) || Level.isShootable(tileX, tileY)) {
                                    if (fromPlayer) {
                                        if (Level.isBreakableWall(overlay)) {
                                            if (Level.getWallHits(tileX, tileY) == 1) {
                                                Level.breakWall(tileX, tileY);
                                            } else {
                                                Level.setWallHits(tileX, tileY, 1);
                                            }
                                        } else {
                                            int owner = getOwnerUnit(shot);
                                            if (units[owner][3] == 3 && Level.isForceField(tile)) {
                                                Level.setForceFieldHits(tileX, tileY, Level.getCellArg(tileX, tileY) - 1);
                                            } else if (units[owner][3] == 2 && Level.isBlock(tile)) {
                                                Level.setBlockHits(tileX, tileY, Level.getCellArg(tileX, tileY) - 1);
                                            }
                                        }
                                    }
                                    if (shot[2] != 13 || !Level.isBlock(tile)) {
                                        explode(shot, Level.tileToPixelX(tileX), Level.tileToPixelY(tileY), fromPlayer);
                                        hitItem(shot, tileX, tileY, fromPlayer);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if (LevelView.isProjectileAnimDone(kind, shot[6])) {
                        shot[2] = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Resolves contact with units, enemies and the final boss head. Powered-up squad type 2 shots
     * keep flying through targets instead of exploding.
     */
    private static void checkHits(int[] shot, boolean fromPlayer) {
        int damage = shot[3];
        boolean passThrough;
        if (Level.isSquadMode() && fromPlayer && Level.isPoweredUp()) {
            int owner = getOwnerUnit(shot);
            passThrough = units[owner][3] == 2;
        } else {
            passThrough = false;
        }
        // A unit within 40 pixels other than the shooter stops the shot; only enemy shots damage
        // it, kind 3 as a blast and kind 4 piercing. Only the first unit in range counts.
        for (int unit = 0; unit < getUnitCount(); unit++) {
            if (unit == getOwnerUnit(shot) || Level.distanceSquared(units[unit][0], units[unit][1], shot[0], shot[1]) >= 1600) {
                continue;
            }
            if (!fromPlayer) {
                boolean blast = false;
                boolean piercing = false;
                int popup = -1;
                switch (shot[2]) {
                    case 3:
                        popup = 14;
                        blast = true;
                        break;
                    case 4:
                        popup = 13;
                        piercing = true;
                        break;
                    case 11:
                    case 12:
                    case 13:
                        blast = true;
                        break;
                    default:
                        break;
                }
                int dealt = damageUnit(unit, damage, piercing, blast, true);
                if (popup != -1) {
                    Level.showMessageOnce(popup, dealt);
                }
            }
            if (!passThrough) {
                explode(shot, units[unit][0], units[unit][1], fromPlayer);
            }
            break;
        }
        // Enemies within 72 pixels (type 7), 96 (type 8) or 40 are hit, except the shooter, and
        // enemy shots damage other enemies too. Player hits add hit score, or grow type 5. Only
        // the first enemy in range counts.
        for (int i = 0; i < activeCount; i++) {
            int enemy = activeEnemies[i];
            if (isEnemyAlive(enemy) && getOwnerEnemy(shot) != enemy && isHittable(enemy)) {
                int d = Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], shot[0], shot[1]);
                int radius;
                switch (enemies[enemy][3]) {
                    case 7:
                        radius = 5184;
                        break;
                    case 8:
                        radius = 9216;
                        break;
                    default:
                        radius = 1600;
                        break;
                }
                if (d < radius) {
                    if (fromPlayer) {
                        if (enemies[enemy][3] == 5) {
                            growEnemy(enemy);
                        } else {
                            Level.addScore(getEnemyHitScore(enemy));
                        }
                    }
                    damageEnemy(enemy, damage);
                    if (!passThrough) {
                        explode(shot, enemies[enemy][0], enemies[enemy][1], fromPlayer);
                    }
                    break;
                }
            }
        }
        // In the final stage the head is a separate target within 40 pixels that damages the boss
        // slot.
        if (Level.isFinalStage() && getOwnerEnemy(shot) != bossSlot && Level.distanceSquared(getHeadX(), getHeadY(), shot[0], shot[1]) < 1600) {
            damageEnemy(bossSlot, damage);
            if (!passThrough) {
                explode(shot, getHeadX(), getHeadY(), fromPlayer);
            }
        }
    }

    private static void hitItem(int[] shot, int tileX, int tileY, boolean fromPlayer) {
        // 94, 125 and 131 are destroyed; 95, 96, 103, 124, 126 and 132 are untouched but still
        // stop the shot; the rest listed detonate a bomb for the owning unit (none for enemy
        // shots) and are cleared. Any listed code explodes the shot on the tile.
        boolean hit = true;
        switch (Level.getCellCode(tileX, tileY)) {
            case 94:
            case 125:
            case 131:
                Level.clearCell(tileX, tileY);
                if (GameEngine.isSoundLoaded(12) && (!GameEngine.isSoundLoaded(11) || MathUtil.randomBelow(2) == 0)) {
                    GameEngine.playSound(12);
                } else {
                    GameEngine.playSound(11);
                }
                Level.showMessage(18);
                break;
            case 95:
            case 96:
            case 103:
            case 124:
            case 126:
            case 132:
                break;
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 123:
            case 130:
                if (getOwnerUnit(shot) != -1) {
                    Level.detonateBomb(getOwnerUnit(shot), true);
                }
                Level.clearCell(tileX, tileY);
                Level.showMessage(19);
                break;
            default:
                hit = false;
                break;
        }
        if (hit) {
            explode(shot, Level.tileToPixelX(tileX), Level.tileToPixelY(tileY), fromPlayer);
        }
    }

    private static void hitTile(int[] shot, int x, int y) {
        // Generator codes 1 to 5 lose the owner's column 4 power (plus 1 with powerup 2, and 10
        // score when positive); enemy shots remove 1. The cell clears below 0.
        if (shot[2] == 5) {
            return;
        }
        int tileX = Level.tileXFromPixel(x);
        int tileY = Level.tileYFromPixel(y);
        switch (Level.getCellCode(tileX, tileY)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                int owner = getOwnerUnit(shot);
                int power;
                if (owner != -1) {
                    int value = playerStats[statsRow(units[owner][3])][4];
                    if (value > 0 && (getUnitPowerups(owner) & 2) != 0) {
                        value++;
                    }
                    power = value;
                    if (value > 0) {
                        Level.addScore(10);
                    }
                } else {
                    power = 1;
                }
                int health = Level.getGeneratorLevel(tileX, tileY) - power;
                if (health < 0) {
                    Level.clearCell(tileX, tileY);
                } else {
                    Level.setGeneratorLevel(tileX, tileY, health);
                }
                explode(shot, Level.tileToPixelX(tileX), Level.tileToPixelY(tileY), true);
                return;
            }
            case 77:
            case 78:
                // Only squad kind 0 shots press switch codes 77 and 78.
                if (Level.isSquadMode() && shot[2] == 0) {
                    Level.pressSwitch(tileX, tileY);
                    explode(shot, Level.tileToPixelX(tileX), Level.tileToPixelY(tileY), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a shot into its impact effect: kinds 3 and 13 become 8, 4 becomes 9, 7 and 12 become
     * 11 with a blast, others become 5. Effect kinds return unchanged, so a shot already turned
     * into an effect isn't turned again.
     */
    private static void explode(int[] shot, int x, int y, boolean fromPlayer) {
        int kind = 5;
        boolean blast = false;
        switch (shot[2]) {
            case 3:
            case 13:
                kind = 8;
                break;
            case 4:
                kind = 9;
                break;
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
                return;
            case 7:
            case 12:
                kind = 11;
                blast = true;
                break;
            default:
                break;
        }
        shot[2] = kind;
        shot[6] = 0;
        // A blast effect (kind 11) keeps its own position; the others move to the impact point.
        if (kind != 11) {
            shot[0] = x;
            shot[1] = y;
        }
        if (blast) {
            applyBlast(shot, fromPlayer);
        }
    }

    /**
     * Damages everything within 96 pixels (kind 14) or 128: player blasts hit enemies, enemy
     * blasts hit all units. Every tile in the square is then passed to hitItem, whose explode call
     * returns at once for kinds 11 and 14, so the blast isn't applied twice.
     */
    private static void applyBlast(int[] shot, boolean fromPlayer) {
        int damage = shot[3];
        int radius;
        switch (shot[2]) {
            case 14:
                radius = 96;
                break;
            default:
                radius = 128;
                break;
        }
        if (fromPlayer) {
            for (int i = 0; i < activeCount; i++) {
                int enemy = activeEnemies[i];
                if (isEnemyAlive(enemy) && getOwnerEnemy(shot) != enemy && isHittable(enemy)
                        && Level.distanceSquared(enemies[enemy][0], enemies[enemy][1], shot[0], shot[1]) < radius * radius) {
                    if (enemies[enemy][3] == 5) {
                        growEnemy(enemy);
                    } else {
                        Level.addScore(getEnemyHitScore(enemy));
                    }
                    damageEnemy(enemy, damage);
                }
            }
        } else {
            for (int unit = 0; unit < getUnitCount(); unit++) {
                if (unit != getOwnerUnit(shot) && Level.distanceSquared(units[unit][0], units[unit][1], shot[0], shot[1]) < radius * radius) {
                    boolean hurt = damageUnit(unit, damage, false, false, true) != 0;
                    if (shot[2] == 14) {
                        slamHit |= hurt;
                    }
                }
            }
        }
        int left = Level.tileXFromPixel(shot[0] - radius);
        int right = Level.tileXFromPixel(shot[0] + radius);
        int top = Level.tileYFromPixel(shot[1] - radius);
        int bottom = Level.tileYFromPixel(shot[1] + radius);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                hitItem(shot, x, y, fromPlayer);
            }
        }
    }

    /**
     * Builds level state in load steps 17, 24 and 31; other steps do nothing. Any exception or
     * error sets GameEngine.retryLoading to 1.
     */
    public static void init(int loadStep) {
        try {
            switch (loadStep) {
                case 17:
                    // All slots start free: enemies with type -1 and shots with kind -1.
                    enemies = new int[25][13];
                    for (int i = 0; i < 25; i++) {
                        enemies[i][3] = -1;
                    }
                    shells = new int[12][11];
                    bullets = new int[20][11];
                    for (int i = 0; i < 12; i++) {
                        shells[i][2] = -1;
                    }
                    for (int i = 0; i < 20; i++) {
                        bullets[i][2] = -1;
                    }
                    candidates = new int[10];
                    return;
                case 24: {
                    // Grids match the visible cell count, and enemyGrid and unitGrid start empty.
                    int rows = LevelView.getRowCount();
                    int cols = LevelView.getColCount();
                    blockedGrid = new boolean[rows][cols];
                    unitTargetGrid = new boolean[rows][cols];
                    enemyGrid = new int[rows][cols];
                    unitGrid = new int[rows][cols];
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            enemyGrid[row][col] = -1;
                            unitGrid[row][col] = -1;
                        }
                    }
                    activeEnemies = new int[activeCapacity = MathUtil.min(LevelView.getRowCount() * LevelView.getColCount(), 25)];
                    // Arcade levels from 8 on, except treasure levels, get a thief 30 percent of
                    // the time: slot 24 at tile 0, hidden in mode 4 with timer 111, waiting
                    // randomRange(800, 2400) frames. waypointStart -1 makes recordWaypoint search
                    // from entry 0.
                    if (Level.isArcadeMode() && !Level.isTreasureLevel() && Level.getLevel() >= 8 && MathUtil.randomBelow(100) < 30) {
                        noWaypoints = false;
                        spawnEnemy(24, 6, 0, 0, 0, 0);
                        setEnemyTimer(24, 111);
                        setEnemyMode(24, 4);
                        waypoints = new int[250];
                        waypointEnd = 0;
                        waypointStart = -1;
                        spawnTimer = MathUtil.randomRange(800, 2400);
                    } else {
                        noWaypoints = true;
                    }
                    if (Level.isSquadMode()) {
                        // Each path holds 3 header ints plus one per visible cell.
                        paths = new int[5][LevelView.getColCount() * LevelView.getRowCount() + 3];
                        // The final-stage boss neck starts centred at 256 with no enrage pending.
                        if (Level.isFinalStage()) {
                            segments = new int[14];
                            neckAngle = 256;
                            headBobY = 0;
                            enrageTimer = 0;
                            enraged = false;
                        }
                        return;
                    }
                    break;
                }
                case 31:
                    if (Level.isSquadMode()) {
                        // squadSpeed starts at Integer.MAX_VALUE so the first unit's speed
                        // replaces it. Stage start uses formation 0, other times 1.
                        squadSpeed = Integer.MAX_VALUE;
                        for (int unit = 0; unit < getUnitCount(); unit++) {
                            squadSpeed = MathUtil.min(squadSpeed, getUnitSpeed(unit));
                        }
                        if (Level.isStageStart()) {
                            formation = 0;
                        } else {
                            formation = 1;
                        }
                    }
                    healthTickTimer = 0;
                    snapshotHealth();
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            GameEngine.retryLoading = 1;
            return;
        } catch (Throwable e) {
            GameEngine.retryLoading = 1;
            return;
        }
    }

    /**
     * The stat tables stay loaded until releaseStats.
     */
    public static void release() {
        enemies = null;
        bullets = null;
        shells = null;
        waypoints = null;
        candidates = null;
        activeEnemies = null;
        blockedGrid = null;
        unitTargetGrid = null;
        enemyGrid = null;
        unitGrid = null;
        segments = null;
        paths = null;
    }
}
