/*
 * Holds the game session and the current map as static state. loadStage reads a map resource
 * through loadMap into two parallel per-cell grids, cellBits for terrain and cellCodes for objects
 * and their flags, then places units and enters state 0. update first applies any state queued by
 * requestState, then runs that state: state 1 ticks timers and spawns enemies from visible
 * generators, while the other states hand control to GameEngine and MenuScreen and write save
 * records. phase selects arcade, squad, tutorial or arena rules, and the door, force-field, block
 * and portal routines flood-fill connected cells through the wrap-aware neighbour steps.
 */
package unnamed;

final class Level {
    /**
     * Current state of the machine in update. Only enterState writes it, so a value queued with
     * requestState takes effect at the start of the next update call, before that call's switch
     * runs.
     */
    private static int state;
    /**
     * Target state set by requestState; update compares it with state to decide whether to call
     * enterState.
     */
    private static int nextState;
    /**
     * Sum of elapsed % 1000 over the updates since the last enterState; state 3 leaves once it
     * passes 6000.
     */
    private static int stateTicks;

    /**
     * Set by each game start and load routine; state 0 plays sound 4 while it is set and then
     * clears it, so the sound plays once per start.
     */
    private static boolean welcomePending;

    /**
     * Flipped by key bit 9 during state 1 and read by other code through isAutoFire.
     */
    private static boolean autoFire;

    /**
     * Game mode: 0 arcade, 1 squad quest, 2 tutorial, 3 arena. isSquadMode also returns true for
     * the tutorial, so squad rules apply to it unless a check tests isTutorial first.
     */
    private static int phase;
    /**
     * Map counter. Arcade uses it to choose the map file and treasure levels, squad stage runs put
     * it in the resource name, and the tutorial ends when state 10 raises it to 10.
     */
    private static int level;
    private static int score;
    /**
     * Points gathered during a treasure level; addScore routes points here instead of score, and
     * state 4 adds them to score only when time is left, otherwise zeroes them.
     */
    private static int bonus;
    /**
     * Ticks spent on the current arcade map; reset when the map starts and through resetIdle. At
     * 1200 all doors open, at 2400 every solid cell turns into floor.
     */
    private static int idleTicks;
    /**
     * Countdown for arena rounds and treasure levels, changed through setTimeLeft so the panel is
     * redrawn only when the value crosses a multiple of 40.
     */
    private static int timeLeft;
    private static int keyCount;
    private static int bombCount;

    /**
     * Stored in the arcade save record; showMessageOnce posts its messages only when this is true.
     */
    private static boolean isHardMode;
    /**
     * Decremented on every state-1 tick, so it goes negative; isFreezeActive reads it in arcade
     * and isPoweredUp in the other modes, both requiring a positive value.
     */
    private static int freezeTimer;

    /**
     * Arcade continues, set to 10 by startGame. Each useContinue spends one, and getFinalScore
     * divides score by 11 minus this count.
     */
    private static int continues;
    /**
     * Squad sub-mode used by isStageStart (0), isStageRun (1) and isStageEnd (2); it selects the
     * map file and the header layout in loadMap.
     */
    private static int subState;
    /**
     * Squad stage number. State 9 moves it from 0 to 2 and from 2 to 5; stage 5 with subState 2 is
     * what isFinalStage tests.
     */
    private static int stage;
    /**
     * Portal id chosen on the stage-start map, or -1 for none. It is saved as one byte, so
     * loadProgress maps 255 back to -1.
     */
    private static int selectedSlot;

    /**
     * One found flag per portal entry across all groups, indexed by portal id. loadMap allocates
     * it on a stage-start map when it is null, and state 9 drops it so the next stage sizes it
     * afresh.
     */
    private static boolean[] treasureFound;

    /**
     * One array per portal group: [0] entry count n, [1] and [2] the door cell opened once all its
     * portals are found, [3] to [6] a rectangle x, y, width, height in which loadMap suppresses
     * enemy spawns and generators, then n triples of x, y and portal id.
     */
    private static int[][] portalGroups;
    private static int portalGroupCount;
    /**
     * Index of the portal group holding selectedSlot, or 0 when none does; loadMap applies its
     * rectangle while filling the stage-start map.
     */
    private static int currentGroup;

    /**
     * Ticks before the next edge spawn in squad modes; decremented each time the spawn block runs
     * and reset after a successful edge spawn.
     */
    private static int cooldown;

    /**
     * Arena round counter raised by state 12; it feeds spawn rates, item counts, the heal amount
     * and generator levels through MathUtil.linearInterp and clamp.
     */
    private static int wave;

    /**
     * Arena ticks until the spawn budget grows again; every 400 ticks it adds to spawnCooldown and
     * raises spawnCount.
     */
    private static int spawnTimer;
    private static int spawnCount;

    /**
     * True on arcade levels where (level + 1) % 10 is 0; isTreasureLevel also requires arcade
     * mode.
     */
    private static boolean treasureLevel;

    /**
     * Style values unpacked from the two arcade header bytes in loadMap, each reduced into a
     * per-type range; other modes leave them unchanged.
     */
    private static int mapType;
    private static int mapVariant;
    private static int mapTheme;
    private static int mapVariantB;

    /**
     * Map size in cells, including the one-cell border loadMap adds on non-wrapping arcade axes.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Map size in pixels at 64 pixels per cell.
     */
    private static int pixelWidth;
    private static int pixelHeight;

    // per cell: tile type in the low bits, sub-fields in bits 8-23, flags in the top bits
    private static int[][] cellBits;
    // per cell: object code in the low 16 bits, argument in bits 16-23, flags in the top byte
    private static int[][] cellCodes;

    /**
     * Whether columns or rows wrap around; read from the arcade header flags and forced false in
     * every other mode.
     */
    private static boolean wrapX;
    private static boolean wrapY;

    /**
     * Switch zones: zones[z][0] holds n, then x, y, delay and remaining per switch; zones[z][1]
     * holds m, then x and y per door cell. Loaded only for stage-run and stage-end maps.
     */
    private static int[][][] zones;
    private static int zoneCount;

    /**
     * Rectangle in cells whose generators are ignored for spawning and bomb damage during a stage
     * run; revealSecretArea zeroes it.
     */
    private static int secretX;
    private static int secretY;
    private static int secretWidth;
    private static int secretHeight;

    /**
     * Arena spawn budget: the generator spawn is suppressed while it is zero or less, each arena
     * spawn uses one, spawnTimer adds more, and the round's end sets it to 0.
     */
    private static int spawnCooldown;
    /**
     * Ticks until a generator may spawn again; counted down each time the spawn block runs and
     * refilled after a spawn.
     */
    private static int nextSpawn;

    /**
     * Screen-flash countdown set by flashScreen and decremented every state-1 tick; isBlinking is
     * true on its positive even values.
     */
    private static int flashTimer;

    private static int pulseColor;
    /**
     * Powerup code carried into the next arcade map's powerup spots, or -1 for a random choice;
     * saved in the arcade record.
     */
    private static int savedTile;

    /**
     * Set from outside through setStolenItem and copied into savedTile when a level is completed;
     * reset to -1 on each arcade map start.
     */
    private static int stolenItem;

    /**
     * Tutorial trigger rectangles, five ints each: x, y, width, height and the message index
     * posted when the leader first enters.
     */
    private static int[] markers;
    private static int markerCount;
    /**
     * Tutorial delay set to 3000 by detonateBomb; state 1 lowers it by the tick step and requests
     * state 10 when it runs out.
     */
    private static int bonusTimer;

    /**
     * Shown-message flags indexed by message number: 27 for arcade games, where they are saved in
     * the record, and 25 for the tutorial, where index 14 also gates edge spawns.
     */
    private static boolean[] visited;

    /**
     * Message data set by postMessage just before the engine switches to state 11.
     */
    private static int messageCode;
    private static int messageArg;
    private static int messageValue;

    /**
     * Toggled by completing combo row 4; read through isInvulnerable.
     */
    private static boolean invulnerable;

    /**
     * Seven value sequences, one per combo action in checkCombo. The rows share their first four
     * entries and differ only in the last, so one input run advances all rows together until the
     * final value picks the action.
     */
    private static int[][] comboTable = {
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 8 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 9 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 10 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 11 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 12 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 13 },
        { 256 << 10, 64 << 10, 64 << 10, 1 << 7, 1 << 14 },
    };

    /**
     * Next expected position in each comboTable row; allocated by resetCombos, which must run
     * before checkCombo.
     */
    private static int[] comboProgress;

    public static void resetCombos() {
        comboProgress = new int[7];
    }

    public static void releaseBuffers() {
        // Drops the per-game arrays. checkCombo, showMessageOnce, the tutorial marker scan and
        // states 8 and 10 index into them, so they need reallocating before those run again.
        comboProgress = null;
        visited = null;
        treasureFound = null;
    }

    /**
     * Queues a state for the next update. In the tutorial, states 5 to 9 are replaced by 10, which
     * runs the tutorial's own progression.
     */
    public static void requestState(int newState) {
        switch (newState) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (isTutorial()) {
                    newState = 10;
                }
                break;
            default:
                break;
        }
        nextState = newState;
    }

    /**
     * Applies a state at once: sets both state and nextState so update sees no pending change,
     * zeroes stateTicks and runs that state's one-time entry action. loadStage calls it directly
     * to start a map in state 0.
     */
    private static void enterState(int newState) {
        state = newState;
        nextState = newState;
        stateTicks = 0;

        switch (state) {
            case 0:
                LevelView.updateView();
                GameLogic.collectActiveEnemies();
                return;
            case 1:
                return;
            case 3:
                return;
            case 4:
                // When a treasure level ended by timeout, the unit's exit animation is not
                // started.
                if (isTreasureLevel() && timeLeft <= 0) {
                    break;
                }
                GameLogic.setUnitAnim(0, 4);
                return;
            case 12:
                // An arena round win adds 1000 points and heals unit 0 by an amount
                // MathUtil.linearInterp derives from wave.
                score += 1000;
                LevelView.requestPanelRedraw();
                GameLogic.healUnit(0, MathUtil.linearInterp(wave, 5, 150, 50));
                break;
            default:
                break;
        }
    }

    /**
     * Runs one tick. heldKeys is tested by state 3 and passed to GameLogic.update; the key tests
     * here read keys. A pending state is entered before the switch, so requestState calls made
     * inside the switch act on the next tick.
     */
    public static void update(int elapsed, int heldKeys, int keys) {
        // Only the remainder below 1000 is added to stateTicks and used as the tutorial timer
        // step, so one long pause adds at most 999.
        int step = elapsed % 1000;

        // Key bit 5 stops sound and sends the engine to its state 7; the rest of this tick still
        // runs.
        if ((keys & (1 << 5)) != 0) {
            GameEngine.stopSound();
            GameEngine.setState(7);
        }

        stateTicks += step;
        if (nextState != state) {
            enterState(nextState);
        }

        switch (state) {
            // Entry tick for a fresh map: start music, play the welcome sound once, then move to
            // state 1 on the next tick.
            case 0:
                playMusic();
                if (welcomePending) {
                    GameEngine.playSound(4);
                    welcomePending = false;
                }
                requestState(1);
                return;
            case 1:
                // Both timers fall on every tick without a floor; their readers only test for
                // positive values.
                flashTimer--;
                freezeTimer--;

                if ((keys & (1 << 9)) != 0) {
                    autoFire = !autoFire;
                }

                // Squad rules, which include the tutorial: key bit 8 hands leadership to another
                // unit when more than one exists.
                if (isSquadMode()) {
                    if (GameLogic.getUnitCount() > 1 && (keys & (1 << 8)) != 0) {
                        GameLogic.switchLeader();
                    }

                    // In the tutorial a bomb starts bonusTimer, and the tutorial step ends when it
                    // runs out.
                    if (isTutorial() && bonusTimer > 0) {
                        bonusTimer -= step;
                        if (bonusTimer <= 0) {
                            requestState(10);
                        }
                    }
                } else if (isArenaMode()) {
                    // Arena round clock. When it reaches zero the spawn budget is cleared, every
                    // closed door opens and every pickup is removed, with a sound; until then
                    // spawnTimer keeps adding spawn budget.
                    if (timeLeft > 0) {
                        setTimeLeft(timeLeft - 1);

                        if (timeLeft <= 0) {
                            spawnCooldown = 0;
                            for (int y = 0; y < mapHeight; y++) {
                                for (int x = 0; x < mapWidth; x++) {
                                    int code = getCellCode(x, y);
                                    // isCellFree is false while a door keeps its flags, so only
                                    // closed doors are opened, and openDoor opens the whole
                                    // connected run.
                                    if (isDoor(code) && !isCellFree(x, y)) {
                                        openDoor(x, y);
                                    } else if (isPickup(code)) {
                                        clearCell(x, y);
                                    }
                                }
                            }
                            GameEngine.playSound(7);
                        } else {
                            // Every 400 ticks the budget grows by a wave-based amount from
                            // MathUtil.linearInterp.
                            spawnTimer--;
                            if (spawnTimer <= 0) {
                                spawnCooldown += MathUtil.linearInterp(wave, 5, 2, 15);
                                spawnCount++;
                                spawnTimer = 50 << 3;
                            }
                        }
                    }
                } else {
                    // Arcade rules. A treasure level's clock stops at zero and then requests state
                    // 4, which ends the level without starting the exit animation.
                    if (isTreasureLevel()) {
                        setTimeLeft(MathUtil.max(timeLeft - 1, 0));
                        if (timeLeft == 0) {
                            requestState(4);
                        }
                    }

                    // Idle limit one: at exactly 1200 ticks all doors open with a sound.
                    idleTicks++;
                    if (idleTicks == (150 << 3)) {
                        openAllDoors(true);
                    }

                    // Idle limit two: at 2400 ticks every cell's extra nibble becomes 6 and every
                    // solid cell becomes floor type 36 holding object code 56, with a sound.
                    if (idleTicks == (300 << 3)) {
                        for (int y = 0; y < mapHeight; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                setCellExtra2(x, y, 6);
                                if (isSolid(getCell(x, y))) {
                                    setCellType(x, y, 36);
                                    setCellCode(x, y, 56);
                                }
                            }
                        }
                        GameEngine.playSound(7);
                    }
                }

                // Unit logic runs before the view update, and the active enemies are collected
                // before enemies and projectiles move, so the spawn code below sees this tick's
                // active count.
                GameLogic.update(heldKeys, keys);
                LevelView.updateView();
                GameLogic.collectActiveEnemies();
                GameLogic.updateEnemies();
                GameLogic.updateProjectiles();

                int activeCount = GameLogic.getActiveCount();
                // New enemies appear only while fewer than 12 are active, and only from generators
                // and edge rows inside the current view.
                if (activeCount < 12) {
                    // The upper bounds are one step past the last visible cell via nextX and nextY
                    // and the loops test with !=, so a view that crosses a wrap seam still works.
                    // With mapWidth 20 wrapping and columns 17 to 2 visible, maxX is 3 and x runs
                    // 17, 18, 19, 0, 1, 2.
                    int minX = LevelView.getFirstColumn();
                    int maxX = nextX(LevelView.getLastColumn());
                    int minY = LevelView.getFirstRow();
                    int maxY = nextY(LevelView.getLastRow());

                    int enemyCandidates = 0;
                    int shotCandidates = 0;

                    // Counting pass: enemyCandidates is the number of visible generators outside
                    // the secret area; shotCandidates counts edge spawners on visible rows.
                    for (int y = minY; y != maxY; y = nextY(y)) {
                        for (int x = minX; x != maxX; x = nextX(x)) {
                            int code = getCellCode(x, y);
                            if (isGenerator(code) && !isInSecretArea(x, y)) {
                                enemyCandidates++;
                            }
                        }

                        // Edge spawners count only on stage-start and stage-end maps: a cell with
                        // code 62 or 82 in the first or last column whose inner neighbour is not
                        // an obstacle.
                        if (isStageStart() || isStageEnd()) {
                            int code = getCellCode(0, y);
                            if ((code == 62 || code == 82) && !isObstacle(1, y)) {
                                shotCandidates++;
                            }

                            code = getCellCode(mapWidth - 1, y);
                            if ((code == 62 || code == 82) && !isObstacle(mapWidth - 2, y)) {
                                shotCandidates++;
                            }
                        }
                    }

                    // nextSpawn counts down only while this block runs. A positive value, or an
                    // arena budget of zero or less, cancels the generator spawn this tick.
                    nextSpawn--;
                    if (nextSpawn > 0 || (isArenaMode() && spawnCooldown <= 0)) {
                        enemyCandidates = 0;
                    }

                    // Edge spawns need squad rules, an expired cooldown and, in the tutorial,
                    // message 14 already seen.
                    cooldown--;
                    if (!isSquadMode() || cooldown > 0 || (isTutorial() && !visited[14])) {
                        shotCandidates = 0;
                    }

                    boolean spawnedEnemy = false;
                    boolean spawnedShot = false;

                    // A slot is taken only for a spawn kind that has candidates; -1 means none was
                    // taken or none was free.
                    int enemySlot = -1;
                    if (enemyCandidates > 0) {
                        enemySlot = GameLogic.allocateEnemy();
                    }

                    int shotSlot = -1;
                    if (shotCandidates > 0) {
                        shotSlot = GameLogic.allocateEnemy();
                    }

                    // Second pass in the same scan order as the count, so the random index picks
                    // one specific candidate of each kind.
                    if (enemySlot != -1 || shotSlot != -1) {
                        int enemyIndex = MathUtil.randomBelow(enemyCandidates);
                        int shotIndex = MathUtil.randomBelow(shotCandidates);

                        for (int y = minY; y != maxY; y = nextY(y)) {
                            for (int x = minX; x != maxX; x = nextX(x)) {
                                int code = getCellCode(x, y);
                                if (!isGenerator(code) || isInSecretArea(x, y)) {
                                    continue;
                                }

                                // The post-decrement counts candidates down; the one met at zero
                                // is used and later ones see a negative index and are skipped. No
                                // enemy is placed when no slot was allocated.
                                if (enemyIndex-- != 0 || enemySlot == -1) {
                                    continue;
                                }

                                // Outside the arena the type follows the generator code, so code 1
                                // gives type 0; in the arena it is random.
                                int enemyType = pickEnemyType(code, isArenaMode());
                                // Enemy level: the generator's stored argument, or a wave-based
                                // random value in the arena.
                                int mode = getGeneratorLevel(x, y);

                                int minYTile = prevY(y);
                                int maxYTile = nextY(y);
                                int minXTile = prevX(x);
                                int maxXTile = nextX(x);

                                // try the eight neighbours, starting from a random one
                                int dir = MathUtil.randomBelow(8);
                                for (int i = 0; i < 8; i++) {
                                    int cx = x;
                                    int cy = y;
                                    // Neighbour order: 0 is (nextX, y), 2 is (x, nextY), 4 is
                                    // (prevX, y), 6 is (x, prevY), and odd values are the
                                    // diagonals between them. The side also becomes the new
                                    // enemy's direction.
                                    int side = (dir + i) % 8;

                                    switch (side) {
                                        case 0:
                                            cx = maxXTile;
                                            cy = y;
                                            break;
                                        case 1:
                                            cx = maxXTile;
                                            cy = maxYTile;
                                            break;
                                        case 2:
                                            cx = x;
                                            cy = maxYTile;
                                            break;
                                        case 3:
                                            cx = minXTile;
                                            cy = maxYTile;
                                            break;
                                        case 4:
                                            cx = minXTile;
                                            cy = y;
                                            break;
                                        case 5:
                                            cx = minXTile;
                                            cy = minYTile;
                                            break;
                                        case 6:
                                            cx = x;
                                            cy = minYTile;
                                            break;
                                        case 7:
                                            cx = maxXTile;
                                            cy = minYTile;
                                            break;
                                    }

                                    // The first neighbour that passes tryPlaceEnemy gets the
                                    // enemy; if all eight fail, nothing is placed from this
                                    // generator this tick.
                                    if (tryPlaceEnemy(enemySlot, enemyType, mode, cy, cx, side, false)) {
                                        spawnedEnemy = true;
                                        break;
                                    }
                                }
                            }

                            // Edge spawns are checked on the same visible rows, after that row's
                            // generator cells.
                            if (shotSlot == -1 || (!isStageStart() && !isStageEnd())) {
                                continue;
                            }

                            int code = getCellCode(0, y);
                            if ((code == 62 || code == 82) && !isObstacle(1, y)) {
                                // The spawn column is clamped into the visible columns, so a
                                // left-edge spawner outside the view places its shooter at the
                                // first visible column. Direction 0 is used on the left edge and 4
                                // on the right.
                                int edgeCol = MathUtil.clamp(0, LevelView.getFirstColumn(), LevelView.getLastColumn());
                                if (shotIndex-- == 0) {
                                    // Tutorial edge spawns are type 0 (1 minus one); elsewhere the
                                    // type is random, drawn from MathUtil.randomRange(0, 2) on
                                    // stage-end maps and (0, 5) otherwise.
                                    int edgeType = pickEnemyType(1, !isTutorial());
                                    // Edge enemy level grows with stage and stops at 2.
                                    int edgeLevel = MathUtil.min(stage, 2);
                                    if (tryPlaceEnemy(shotSlot, edgeType, edgeLevel, y, edgeCol, 0, true)) {
                                        spawnedShot = true;
                                    }
                                }
                            }

                            code = getCellCode(mapWidth - 1, y);
                            if ((code == 62 || code == 82) && !isObstacle(mapWidth - 2, y)) {
                                int edgeCol = MathUtil.clamp(mapWidth - 1, LevelView.getFirstColumn(), LevelView.getLastColumn());
                                if (shotIndex-- == 0) {
                                    int edgeType = pickEnemyType(1, !isTutorial());
                                    int edgeLevel = MathUtil.min(stage, 2);
                                    if (tryPlaceEnemy(shotSlot, edgeType, edgeLevel, y, edgeCol, 4, true)) {
                                        spawnedShot = true;
                                    }
                                }
                            }
                        }
                    }

                    // After a generator spawn the delay is refilled. In the arena one budget unit
                    // is spent and the delay comes from MathUtil.linearInterp over wave plus
                    // spawnCount. Otherwise it is the smallest of enemyCandidates draws of
                    // randomRange(100, 140) divided by that count, so more visible generators mean
                    // shorter gaps: with 2 generators and draws 120 and 104 it is min(140, 60, 52)
                    // = 52.
                    if (spawnedEnemy) {
                        if (isArenaMode()) {
                            spawnCooldown--;
                            nextSpawn = MathUtil.linearInterp(wave + spawnCount, 5, 40, 4);
                        } else {
                            nextSpawn = 140;
                            for (int i = 0; i < enemyCandidates; i++) {
                                nextSpawn = MathUtil.min(nextSpawn, MathUtil.randomRange(100, 140) / enemyCandidates);
                            }
                        }
                    }

                    // Edge spawn cooldown: 200 in the tutorial, 80 on the final stage, otherwise a
                    // stage-based value from MathUtil.linearInterp.
                    if (spawnedShot) {
                        if (isTutorial()) {
                            cooldown = 200;
                        } else if (isFinalStage()) {
                            cooldown = 80;
                        } else {
                            cooldown = MathUtil.linearInterp(stage, 5, 200, 20);
                        }
                    }
                }

                // Timed switches only count down on stage-run maps. Each 4-int entry holds x, y,
                // delay and remaining, so remaining sits at offset 3.
                if (isStageRun()) {
                    for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
                        int zoneEntries = zones[zoneIndex][0][0];
                        for (int i = 0; i < zoneEntries; i++) {
                            // A remaining time of 0 means the switch is not timed or was already
                            // released.
                            if (zones[zoneIndex][0][1 + (i << 2) + 3] == 0) {
                                continue;
                            }
                            zones[zoneIndex][0][1 + (i << 2) + 3]--;
                            // At zero the pressed bit 25 is cleared, so the switch is up again and
                            // pressSwitch can trigger it anew.
                            if (zones[zoneIndex][0][1 + (i << 2) + 3] <= 0) {
                                zones[zoneIndex][0][1 + (i << 2) + 3] = 0;
                                int cellX = zones[zoneIndex][0][1 + (i << 2)];
                                int cellY = zones[zoneIndex][0][1 + (i << 2) + 1];
                                setCellHighBits(cellX, cellY, getCellHighBits(cellX, cellY) & ~(1 << 25));
                            }
                        }
                    }
                }

                // Tutorial markers: each rectangle that holds the leader's tile posts message 217
                // with the marker's index the first time it is entered.
                if (isTutorial()) {
                    int cellX = GameLogic.getLeaderTileX();
                    int cellY = GameLogic.getLeaderTileY();

                    int baseIndex = 0;
                    for (int slot = 0; slot < markerCount; slot++, baseIndex += 5) {
                        // Both bounds are inclusive, so a marker with width 0 still covers one
                        // column.
                        if (markers[baseIndex] > cellX || markers[baseIndex] + markers[baseIndex + 2] < cellX) {
                            continue;
                        }
                        if (markers[baseIndex + 1] > cellY
                                || markers[baseIndex + 1] + markers[baseIndex + 3] < cellY) {
                            continue;
                        }

                        int index = markers[baseIndex + 4];
                        if (visited[index]) {
                            continue;
                        }

                        visited[index] = true;
                        postMessage(217, index);
                    }
                }
                return;
            case 2:
                // Game over or quit. Squad: a saved progress record is reloaded, its bomb count
                // zeroed and written back, then menu 11 opens. Arena opens menu 14, arcade with
                // continues left opens menu 4, and arcade without continues deletes the arcade
                // record and switches the engine to state 12.
                if (isSquadMode()) {
                    if (ByteReader.hasSave(2)) {
                        loadProgress();
                        bombCount = 0;
                        LevelView.requestPanelRedraw();
                        saveProgress();
                    }
                    GameEngine.setState(7);
                    MenuScreen.setMenu(11);
                } else if (isArenaMode()) {
                    GameEngine.setState(7);
                    MenuScreen.setMenu(14);
                } else if (continues > 0) {
                    GameEngine.setState(7);
                    MenuScreen.setMenu(4);
                } else {
                    CharCodec.clear(1);
                    GameEngine.setState(12);
                }
                return;
            case 3:
                // Waits until key bit 6 is held or stateTicks passes 6000, then resumes play.
                if ((heldKeys & (1 << 6)) != 0 || stateTicks > 6000) {
                    requestState(1);
                }
                return;
            case 4:
                // Advances unit 0's frame each tick until LevelView reports the hero animation
                // done, then finishes the level.
                GameLogic.setUnitFrame(0, GameLogic.getUnitFrame(0) + 1);
                if (LevelView.isHeroAnimDone(0)) {
                    // level is raised and the stolen item carried over before saveGame, so the
                    // record holds the next map's number and powerup.
                    level++;
                    savedTile = stolenItem;
                    saveGame();

                    // A treasure level pays its collected bonus only if time remained; otherwise
                    // the bonus is zeroed.
                    if (isTreasureLevel()) {
                        if (timeLeft > 0) {
                            score += bonus;
                            LevelView.requestPanelRedraw();
                        } else {
                            bonus = 0;
                        }
                        GameEngine.setState(11);
                        MenuScreen.setMenu(2);
                    } else {
                        GameEngine.setState(9);
                    }
                }
                return;
            case 5:
                // Stage start finished: the record is written before subState and level change,
                // then play moves to the stage run at level 0.
                saveProgress();
                subState = 1;
                level = 0;
                GameEngine.setState(9);
                return;
            case 6:
                // Moves to the stage-end map (subState 2), heals all units and saves.
                subState = 2;
                GameLogic.healAll();
                saveProgress();
                GameEngine.setState(9);
                return;
            case 7:
                level++;
                GameEngine.setState(9);
                return;
            case 8:
                // Marks the chosen portal as found and returns to the stage-start map; loadMap
                // later links found portals and opens a group's door once all its portals are
                // found.
                treasureFound[selectedSlot] = true;
                subState = 0;
                saveProgress();
                GameEngine.setState(9);
                return;
            case 9:
                // Stage cleared: treasureFound is dropped so the next start map sizes it anew, and
                // stage skips 1 and 3. From 0 it becomes 2; from 2 it passes 3 and 4 and lands on
                // 5 with subState 2, the final stage.
                treasureFound = null;
                GameLogic.healAll();

                stage++;
                selectedSlot = -1;
                subState = 0;

                if (stage == 1) {
                    stage++;
                }
                if (stage == 3) {
                    stage++;
                }
                if (stage >= 4) {
                    stage = 5;
                    subState = 2;
                }

                saveProgress();
                GameEngine.setState(9);
                return;
            case 10:
                // Tutorial progression: level counts steps and reaching 10 ends the tutorial in
                // engine state 13. Otherwise subState alternates between 0 and 1, and leaving 1
                // marks the chosen portal found when one is selected.
                level++;

                if (level >= 10) {
                    GameEngine.setState(13);
                    return;
                }

                if (subState == 0) {
                    subState = 1;
                } else {
                    if (selectedSlot >= 0) {
                        treasureFound[selectedSlot] = true;
                    }
                    subState = 0;
                }

                GameEngine.setState(9);
                return;
            case 11:
                GameEngine.setState(7);
                MenuScreen.setMenu(12);
                return;
            case 12:
                // Arena round won; the bonus was paid on entry and the next wave starts through
                // engine state 9.
                wave++;
                GameEngine.setState(9);
                return;
            default:
                return;
        }
    }

    public static boolean isAutoFire() {
        return autoFire;
    }

    public static void setAutoFire(boolean value) {
        autoFire = value;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static boolean isArcadeMode() {
        return phase == 0;
    }

    public static void setArcadeMode() {
        phase = 0;
    }

    /**
     * True for the tutorial as well as quest mode.
     */
    public static boolean isSquadMode() {
        return phase == 1 || isTutorial();
    }

    public static void setQuestMode() {
        phase = 1;
    }

    public static boolean isTutorial() {
        return phase == 2;
    }

    public static boolean isArenaMode() {
        return phase == 3;
    }

    public static void setArenaMode() {
        phase = 3;
    }

    /**
     * True in quest, tutorial and arena modes; several map routines use it to choose the
     * non-arcade tile rules.
     */
    public static boolean isInGame() {
        return isSquadMode() || isArenaMode();
    }

    public static boolean isTreasureLevel() {
        return isArcadeMode() && treasureLevel;
    }

    /**
     * The three stage predicates are false outside squad rules, whatever subState holds.
     */
    public static boolean isStageStart() {
        return isSquadMode() && subState == 0;
    }

    public static boolean isStageRun() {
        return isSquadMode() && subState == 1;
    }

    public static boolean isStageEnd() {
        return isSquadMode() && subState == 2;
    }

    /**
     * Only the stage-end map of stage 5; state 9 sets that pair once stage reaches 4.
     */
    public static boolean isFinalStage() {
        return isStageEnd() && stage == 5;
    }

    public static int getLevel() {
        return level;
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int newScore) {
        score = newScore;
        LevelView.requestPanelRedraw();
    }

    /**
     * Treasure levels collect points into bonus instead; in the arena, points stop counting once
     * the round clock has run out.
     */
    public static void addScore(int amount) {
        if (isTreasureLevel()) {
            bonus += amount;
            return;
        }
        if (!isArenaMode() || timeLeft > 0) {
            score += amount;
            LevelView.requestPanelRedraw();
        }
    }

    /**
     * Used continues lower the score: with 10 left the divisor is 1, with 7 left it is 4.
     */
    public static int getFinalScore() {
        return score / (10 - continues + 1);
    }

    public static int getBonusValue() {
        return bonus;
    }

    public static void resetIdle() {
        idleTicks = 0;
    }

    public static int getTimeLeft() {
        return timeLeft;
    }

    /**
     * Compares (t + 39) / 40 before and after, so the panel redraws only when the rounded-up count
     * of 40-tick units changes: 81 to 80 goes from 3 to 2 and redraws, 80 to 79 stays 2 and does
     * not.
     */
    private static void setTimeLeft(int newTimeLeft) {
        int oldRows = (timeLeft + 39) / 40;
        timeLeft = newTimeLeft;
        if (((newTimeLeft + 39) / 40) != oldRows) {
            LevelView.requestPanelRedraw();
        }
    }

    public static int getKeyCount() {
        return keyCount;
    }

    public static void setKeyCount(int newCoins) {
        keyCount = newCoins;
        LevelView.requestPanelRedraw();
    }

    public static int getBombCount() {
        return bombCount;
    }

    public static void setBombCount(int newHealth) {
        bombCount = newHealth;
        LevelView.requestPanelRedraw();
    }

    /**
     * Outside arcade a positive freezeTimer means powered up; in arcade the same timer means a
     * freeze, see isFreezeActive.
     */
    public static boolean isPoweredUp() {
        return !isArcadeMode() && freezeTimer > 0;
    }

    public static void setFreezeTimer(int newFreezeTimer) {
        freezeTimer = newFreezeTimer;
    }

    public static boolean isFreezeActive() {
        return isArcadeMode() && freezeTimer > 0;
    }

    public static int getContinues() {
        return continues;
    }

    /**
     * Spends one continue, restores unit 0 to full health and saves the arcade record; does
     * nothing with none left.
     */
    public static void useContinue() {
        if (continues > 0) {
            continues--;
            GameLogic.setUnitHealth(0, GameLogic.getUnitMaxHealth(0));
            saveGame();
        }
    }

    /**
     * Starts a new arcade game with one unit of the given type in slot 0 of a four-slot array, 10
     * continues and cleared counters, deletes the old arcade record and plays that hero's voice.
     * savedTile -1 makes the first map pick random powerups.
     */
    public static void startGame(int newStage, boolean hard) {
        welcomePending = true;
        isHardMode = hard;
        phase = 0;
        level = 0;
        score = 0;
        LevelView.requestPanelRedraw();
        keyCount = 0;
        LevelView.requestPanelRedraw();
        bombCount = 0;
        LevelView.requestPanelRedraw();
        continues = 10;
        savedTile = -1;

        visited = new boolean[27];

        int[][] units = new int[4][];
        units[0] = GameLogic.createUnit(newStage);

        GameLogic.setUnits(units);

        for (int i = 0; i < 27; i++) {
            visited[i] = false;
        }

        CharCodec.clear(1);
        playHeroVoice(newStage);
    }

    public static int getStage() {
        return stage;
    }

    public static int getSelected() {
        return selectedSlot;
    }

    /**
     * A new quest also deletes the saved progress record and drops the portal state.
     */
    public static void startQuest() {
        createSquad();
        clearProgress();
    }

    /**
     * Shared start for quest and tutorial: four units of types 0 to 3, with the counters reset to
     * the stage-start map of stage 0.
     */
    private static void createSquad() {
        welcomePending = true;
        phase = 1;
        subState = 0;
        stage = 0;
        selectedSlot = -1;
        level = 0;
        treasureFound = null;
        score = 0;
        LevelView.requestPanelRedraw();
        keyCount = 0;
        LevelView.requestPanelRedraw();
        bombCount = 0;
        LevelView.requestPanelRedraw();

        int[][] units = new int[4][];
        for (int i = 0; i < 4; i++) {
            units[i] = GameLogic.createUnit(i);
        }
        GameLogic.setUnits(units);
    }

    public static void setSelected(int slot) {
        selectedSlot = slot;
    }

    /**
     * Scans all groups and returns the x of the last entry with this portal id, or 0 when none
     * matches; findPortalY mirrors it for y.
     */
    private static int findPortalX(int id) {
        int result = 0;
        for (int i = 0; i < portalGroupCount; i++) {
            for (int j = 0; j < portalGroups[i][0]; j++) {
                if (portalGroups[i][7 + j * 3 + 2] == id) {
                    result = portalGroups[i][7 + j * 3];
                }
            }
        }
        return result;
    }

    private static int findPortalY(int id) {
        int result = 0;
        for (int i = 0; i < portalGroupCount; i++) {
            for (int j = 0; j < portalGroups[i][0]; j++) {
                if (portalGroups[i][7 + j * 3 + 2] == id) {
                    result = portalGroups[i][7 + j * 3 + 1];
                }
            }
        }
        return result;
    }

    public static int getWave() {
        return wave;
    }

    /**
     * Starts an arena game with a single unit of the given type and plays its voice.
     */
    public static void startArena(int unitType) {
        welcomePending = true;
        phase = 3;
        wave = 0;
        score = 0;
        LevelView.requestPanelRedraw();
        bombCount = 0;
        LevelView.requestPanelRedraw();

        int[][] units = new int[4][];
        units[0] = GameLogic.createUnit(unitType);
        GameLogic.setUnits(units);

        playHeroVoice(unitType);
    }

    /**
     * Arena item placement, run by loadStage step 21. Each 10 by 10 block gets at most one extra
     * generator (code 6) with a hard force-field ring, on a random cell that passes
     * isTileClearFor. Then codes 130 to 132 are dropped on random open floor cells within two
     * cells of a generator.
     */
    private static void placeItems() {
        for (int startY = 0; startY < mapHeight; startY += 10) {
            for (int startX = 0; startX < mapWidth; startX += 10) {
                int count = 0;
                for (int dy = 0; dy < 10; dy++) {
                    for (int dx = 0; dx < 10; dx++) {
                        if (isTileClearFor(startX + dx, startY + dy)) {
                            count++;
                        }
                    }
                }

                // Same scan as the count, decrementing pick on clear cells, so the chosen cell is
                // found; after placing, pick is negative and nothing else in the block matches.
                if (count > 0) {
                    int pick = MathUtil.randomBelow(count);
                    for (int dy = 0; dy < 10; dy++) {
                        for (int dx = 0; dx < 10; dx++) {
                            if (isTileClearFor(startX + dx, startY + dy) && pick-- == 0) {
                                int x = startX + dx;
                                int y = startY + dy;
                                setCellCode(x, y, 6);
                                placeForceFieldRing(x, y, true);
                            }
                        }
                    }
                }
            }
        }

        // open counts each open cell once per generator whose 5 by 5 square holds it, so a cell
        // near two generators counts twice; the placement loop walks the same squares in the same
        // order.
        int open = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int code = getCellCode(x, y);
                if (!isGenerator(code)) {
                    continue;
                }

                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        if (isOpenCell(x + dx, y + dy)) {
                            open++;
                        }
                    }
                }
            }
        }

        // countA items get code 130 and countB items get 131 or 132 at random; both counts are
        // derived from wave.
        int countA = MathUtil.linearInterp(wave, 5, 3, 1);
        int countB = MathUtil.linearInterp(wave, 5, 3, 1);

        for (int i = 0; i < countA + countB; i++) {
            int pick = MathUtil.randomBelow(open);
            int enemyCode = 130;

            if (i >= countA) {
                if (MathUtil.randomBelow(2) == 0) {
                    enemyCode = 131;
                } else {
                    enemyCode = 132;
                }
            }

            boolean placed = false;
            for (int y = 0; y < mapHeight && !placed; y++) {
                for (int x = 0; x < mapWidth && !placed; x++) {
                    if (!isGenerator(getCellCode(x, y))) {
                        continue;
                    }

                    for (int dy = -2; dy <= 2 && !placed; dy++) {
                        for (int dx = -2; dx <= 2 && !placed; dx++) {
                            int nx = x + dx;
                            int ny = y + dy;
                            // The pick-th open cell in that walk gets the item, and open is
                            // lowered by one.
                            if (isOpenCell(nx, ny) && pick-- == 0) {
                                setCellCode(nx, ny, enemyCode);
                                open--;
                                placed = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Surrounds (x, y) with eight force-field pieces, each with hit argument 4. With hard set the
     * ring uses 19 to 24 (19 left and right, 20 in the previous and next row, 21 to 24 the
     * corners); otherwise 7 to 12. setForceFieldHits skips the hard codes.
     */
    public static void placeForceFieldRing(int x, int y, boolean hard) {
        int upY = prevY(y);
        int downY = nextY(y);
        int leftX = prevX(x);
        int rightX = nextX(x);

        int baseType = 7;
        if (hard) {
            baseType = 19;
        }

        setCellCode(leftX, upY, baseType + 9 - 7);
        setCellArg(leftX, upY, 4);

        setCellCode(x, upY, baseType + 8 - 7);
        setCellArg(x, upY, 4);

        setCellCode(rightX, upY, baseType + 10 - 7);
        setCellArg(rightX, upY, 4);

        setCellCode(leftX, y, baseType + 7 - 7);
        setCellArg(leftX, y, 4);

        setCellCode(rightX, y, baseType + 7 - 7);
        setCellArg(rightX, y, 4);

        setCellCode(leftX, downY, baseType + 11 - 7);
        setCellArg(leftX, downY, 4);

        setCellCode(x, downY, baseType + 8 - 7);
        setCellArg(x, downY, 4);

        setCellCode(rightX, downY, baseType + 12 - 7);
        setCellArg(rightX, downY, 4);
    }

    /**
     * A cell is clear for an arena generator when its 3 by 3 neighbourhood is floor with no object
     * and no generator lies in the 7 by 7 square around it. Cells next to the map edge fail,
     * because getCell reads 255 outside the map.
     */
    private static boolean isTileClearFor(int x, int y) {
        boolean clear = false;
        if (inBounds(x, y)) {
            clear = true;
            for (int row = y - 1; row <= y + 1 && clear; row++) {
                for (int col = x - 1; col <= x + 1 && clear; col++) {
                    if (!isFloor(getCell(col, row)) || getCellCode(col, row) != 0) {
                        clear = false;
                    }
                }
            }
            // Ring r walks the perimeter of the (2r + 1)-wide square, top and bottom rows plus
            // left and right columns, so r = 0 to 3 together covers the whole 7 by 7 square.
            // Out-of-map cells read code 0 and never count as generators.
            for (int r = 0; r <= 3 && clear; r++) {
                for (int c = 0; c <= (r << 1) && clear; c++) {
                    if (isGenerator(getCellCode(x - r + c, y - r))
                            || isGenerator(getCellCode(x - r + c, y + r))
                            || isGenerator(getCellCode(x - r, y - r + c))
                            || isGenerator(getCellCode(x + r, y - r + c))) {
                        clear = false;
                    }
                }
            }
        }
        return clear;
    }

    /**
     * Open means inside the map, plain floor type 36 and no object code.
     */
    private static boolean isOpenCell(int x, int y) {
        boolean open = false;
        if (y >= 0 && y < mapHeight && x >= 0 && x < mapWidth) {
            open = isFloor(getCell(x, y)) && getCellCode(x, y) == 0;
        }
        return open;
    }

    public static int getMapType() {
        return mapType;
    }

    public static int getMapVariant() {
        return mapVariant;
    }

    public static int getMapTheme() {
        return mapTheme;
    }

    public static int getMapVariantB() {
        return mapVariantB;
    }

    public static int getWidth() {
        return mapWidth;
    }

    public static int getHeight() {
        return mapHeight;
    }

    public static int getPixelWidth() {
        return pixelWidth;
    }

    private static boolean inBounds(int x, int y) {
        if (y < 0 || y >= mapHeight) {
            return false;
        }
        if (x < 0 || x >= mapWidth) {
            return false;
        }
        return true;
    }

    /**
     * Wraps a pixel x onto the map on wrapping maps, else clamps it to 0..pixelWidth. With
     * pixelWidth 1280, -10 becomes 1270 and 1300 becomes 20.
     */
    public static int wrapX(int x) {
        if (wrapX) {
            if (x < 0) {
                return x % pixelWidth + pixelWidth;
            }
            if (x >= pixelWidth) {
                return x % pixelWidth;
            }
            return x;
        }
        return MathUtil.clamp(x, 0, pixelWidth);
    }

    public static int wrapY(int y) {
        if (wrapY) {
            if (y < 0) {
                return y % pixelHeight + pixelHeight;
            }
            if (y >= pixelHeight) {
                return y % pixelHeight;
            }
            return y;
        }
        return MathUtil.clamp(y, 0, pixelHeight);
    }

    /**
     * Signed x difference a - b; on wrapping maps it takes the shorter way round. With pixelWidth
     * 1280, a 1270 and b 10 give 1260, which is above 640, so -20.
     */
    public static int deltaX(int a, int b) {
        int d = a - b;
        if (wrapX) {
            if (d > pixelWidth >> 1) {
                d -= pixelWidth;
            } else if (d < -(pixelWidth >> 1)) {
                d += pixelWidth;
            }
        }
        return d;
    }

    public static int deltaY(int a, int b) {
        int d = a - b;
        if (wrapY) {
            if (d > pixelHeight >> 1) {
                d -= pixelHeight;
            } else if (d < -(pixelHeight >> 1)) {
                d += pixelHeight;
            }
        }
        return d;
    }

    /**
     * Squared pixel distance from the wrap-aware deltas; compared against squared radii such as
     * 4096 in tryPlaceEnemy.
     */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = deltaX(x1, x2);
        int dy = deltaY(y1, y2);
        return dx * dx + dy * dy;
    }

    /**
     * Cell-index version of wrapX for columns; on non-wrapping maps the value is returned
     * unchanged, even when outside the map.
     */
    public static int wrapColumn(int x) {
        if (wrapX) {
            if (x < 0) {
                x = mapWidth + x % mapWidth;
            } else if (x >= mapWidth) {
                x = x % mapWidth;
            }
        }
        return x;
    }

    public static int wrapRow(int y) {
        if (wrapY) {
            if (y < 0) {
                y = mapHeight + y % mapHeight;
            } else if (y >= mapHeight) {
                y = y % mapHeight;
            }
        }
        return y;
    }

    /**
     * Terrain type from the low byte; outside the map it reads 255, which is neither floor, river
     * nor any solid range.
     */
    public static int getCell(int x, int y) {
        if (inBounds(x, y)) {
            return cellBits[y][x] & 0xFF;
        }
        return 255;
    }

    /**
     * Writes the terrain type and sets the top three movement flags from it. Clearing the low 12
     * bits also wipes the data nibble in bits 8 to 11, so callers set data after the type, as
     * loadMap does.
     */
    private static void setCellType(int x, int y, int type) {
        if (!inBounds(x, y)) {
            return;
        }
        cellBits[y][x] &= ~0xFFF;
        cellBits[y][x] |= type;

        int extraBits = 0;
        // Solid walls and type 255 set bits 31, 30 and 29, read by isWall, stopsShots and
        // hasFlagC; straight river types set 31 and 29 but not 30; everything else clears all
        // three.
        if (isSolid(type)) {
            extraBits = (1 << 31) | (1 << 30) | (1 << 29);
        } else if (isRiver(type) && !isRiverCorner(type)) {
            extraBits = (1 << 31) | (1 << 29);
        } else if (type == 255) {
            extraBits = (1 << 31) | (1 << 30) | (1 << 29);
        }

        int wx = x;
        int wy = y;
        if (inBounds(wx, wy)) {
            // 0x1FFFFFFF keeps bits 0 to 28, so bits 24 to 28 survive while the three flags are
            // rewritten.
            cellBits[wy][wx] &= 0x1FFFFFFF;
            cellBits[wy][wx] |= extraBits;
        }
    }

    /**
     * Data nibble in bits 8 to 11; the value is not masked, so it must fit in 4 bits or it spills
     * into the bits above.
     */
    private static void setCellData(int x, int y, int value) {
        if (inBounds(x, y)) {
            cellBits[y][x] &= ~0xF00;
            cellBits[y][x] |= value << 8;
        }
    }

    public static int getCellData(int x, int y) {
        if (inBounds(x, y)) {
            return (cellBits[y][x] >>> 8) & 0xF;
        }
        return 0;
    }

    /**
     * Wall hit count in bits 16 to 19; loadMap stores 2 for breakable walls and breakWall resets
     * it to 0.
     */
    public static int getWallHits(int x, int y) {
        if (inBounds(x, y)) {
            return (cellBits[y][x] >>> 16) & 0xF;
        }
        return 0;
    }

    public static void setWallHits(int x, int y, int value) {
        if (inBounds(x, y)) {
            cellBits[y][x] &= ~0xF0000;
            cellBits[y][x] |= value << 16;
        }
    }

    /**
     * Extra nibble in bits 20 to 23, written by the wall and corner routines with values 0 to 6.
     */
    private static void setCellExtra2(int x, int y, int value) {
        if (inBounds(x, y)) {
            cellBits[y][x] &= ~0xF00000;
            cellBits[y][x] |= value << 20;
        }
    }

    /**
     * isWall, stopsShots and hasFlagC report true outside the map, so edges act as solid for
     * movement and shots.
     */
    public static boolean isWall(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellBits[y][x] & (1 << 31)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean stopsShots(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellBits[y][x] & (1 << 30)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean hasFlagC(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellBits[y][x] & (1 << 29)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Object code in the low 16 bits; 0 outside the map, so edge lookups read as empty.
     */
    public static int getCellCode(int x, int y) {
        if (inBounds(x, y)) {
            return cellCodes[y][x] & 0xFFFF;
        }
        return 0;
    }

    /**
     * Stores an object code and replaces the whole flag byte with the flags for that code. A
     * pressed switch, an open door or a portal's changed flags held before are overwritten, so
     * states that must survive are set again afterwards, as loadMap does for doors that start
     * open.
     */
    public static void setCellCode(int x, int y, int code) {
        if (!inBounds(x, y)) {
            return;
        }

        cellCodes[y][x] &= ~0xFFFF;
        cellCodes[y][x] |= code;

        int high;
        // Flag groups by code: generators 1 to 6 set bits 31 to 27; force fields 7 to 24 set 30,
        // 29 and 26; doors 25 to 54 and blocks 83 to 90 set 31 to 28; 62 and 82 set only 29;
        // portals 64 to 67 set only 26, the closed bit blocksUnit reads; codes not listed get no
        // flags.
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                high = 0xF800 << 16;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                high = 0x6400 << 16;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                high = 0xF000 << 16;
                break;
            case 56:
            case 57:
            case 58:
            case 60:
            case 63:
            case 71:
            case 72:
            case 74:
            case 75:
            case 76:
            case 92:
            case 100:
            case 101:
            case 110:
                high = 0x3000 << 16;
                break;
            case 62:
            case 82:
                high = 0x2000 << 16;
                break;
            case 64:
            case 65:
            case 66:
            case 67:
                high = 0x400 << 16;
                break;
            case 69:
            case 81:
            case 93:
                high = 0xB000 << 16;
                break;
            case 73:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                high = 0xF000 << 16;
                break;
            case 77:
            case 78:
                high = 0xF000 << 16;
                break;
            case 94:
            case 95:
            case 96:
            case 98:
            case 99:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 111:
            case 123:
            case 124:
            case 125:
            case 126:
            case 130:
            case 131:
            case 132:
                high = 0x7000 << 16;
                break;
            default:
                high = 0;
                break;
        }

        setCellHighBits(x, y, high);
    }

    /**
     * Zeroes the code, argument and all flags; a cleared door cell is no longer a door, so door
     * flood fills stop there.
     */
    public static void clearCell(int x, int y) {
        if (inBounds(x, y)) {
            cellCodes[y][x] = 0;
        }
    }

    public static int getCellArg(int x, int y) {
        if (inBounds(x, y)) {
            return (cellCodes[y][x] >>> 16) & 0xFF;
        }
        return 0;
    }

    /**
     * Argument in bits 16 to 23, unmasked, so values must stay below 256.
     */
    private static void setCellArg(int x, int y, int arg) {
        if (inBounds(x, y)) {
            cellCodes[y][x] &= ~0xFF0000;
            cellCodes[y][x] |= arg << 16;
        }
    }

    /**
     * Returns only the flag byte, still in place in bits 24 to 31.
     */
    private static int getCellHighBits(int x, int y) {
        if (inBounds(x, y)) {
            return cellCodes[y][x] & ~0xFFFFFF;
        }
        return 0;
    }

    /**
     * Replaces the flag byte and keeps code and argument; only the top 8 bits of bits are used.
     */
    private static void setCellHighBits(int x, int y, int bits) {
        if (inBounds(x, y)) {
            cellCodes[y][x] &= 0xFFFFFF;
            cellCodes[y][x] |= (bits & ~0xFFFFFF);
        }
    }

    /**
     * Bit 31 marks an obstacle and bit 30 a shootable object; both read true outside the map,
     * while the lower flag tests read false there.
     */
    public static boolean isObstacle(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 31)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean isShootable(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 30)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean isCellLit(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 29)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isEnemyBarrier(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 28)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isClosed(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 26)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only closed cells (bit 26, set for portal codes 64 to 67) can block. Unit types 0 to 3 each
     * pass only through portal code 64 plus their type, and other unit types are not blocked.
     * linkPortal clears bit 26 on found portals.
     */
    public static boolean blocksUnit(int x, int y, int slot) {
        if (!isClosed(x, y)) {
            return false;
        }

        switch (GameLogic.getUnitType(slot)) {
            case 0:
                if (getCellCode(x, y) != 64) {
                    return true;
                }
                return false;
            case 1:
                if (getCellCode(x, y) != 65) {
                    return true;
                }
                return false;
            case 2:
                if (getCellCode(x, y) != 66) {
                    return true;
                }
                return false;
            case 3:
                if (getCellCode(x, y) != 67) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Free means none of bits 28 to 31 is set. A closed door has all four and an opened door none,
     * which is the test the door routines use; outside the map a cell reads as free.
     */
    public static boolean isCellFree(int x, int y) {
        if ((getCellHighBits(x, y) & (0xF << 28)) == 0) {
            return true;
        }
        return false;
    }

    public static boolean isSwitchPressed(int x, int y) {
        if (inBounds(x, y)) {
            if ((cellCodes[y][x] & (1 << 25)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Clears the pressed bit of cell (x, 1) only.
     */
    public static void releaseSwitch(int x) {
        if (!inBounds(x, 1)) {
            return;
        }
        cellCodes[1][x] &= ~(1 << 25);
    }

    private static boolean isPortalCode(int code) {
        if (code < 64 || code > 68) {
            return false;
        }
        return true;
    }

    /**
     * With fromEnemy set the type is random, from MathUtil.randomRange(0, 2) on stage-end maps and
     * (0, 5) elsewhere; otherwise it is dir - 1, which maps generator codes 1 to 6 onto types 0 to
     * 5.
     */
    private static int pickEnemyType(int dir, boolean fromEnemy) {
        if (fromEnemy) {
            if (isStageEnd()) {
                return MathUtil.randomRange(0, 2);
            }
            return MathUtil.randomRange(0, 5);
        }
        return dir - 1;
    }

    /**
     * Arena generators ignore their stored argument: a roll below 25 lowers wave by one, 75 or
     * above raises it by one, and the result is clamped to 0..2. At wave 0 a low roll still gives
     * 0 and a high one 1.
     */
    public static int getGeneratorLevel(int x, int y) {
        if (isArenaMode()) {
            int roll = MathUtil.randomBelow(100);
            int roll2 = 0;
            if (roll < 25) {
                roll2 = -1;
            } else if (roll >= 75) {
                roll2 = 1;
            }
            return MathUtil.clamp(wave + roll2, 0, 2);
        }
        return getCellArg(x, y);
    }

    public static void setGeneratorLevel(int x, int y, int value) {
        setCellArg(x, y, value);
    }

    /**
     * A portal's argument packs a 2-bit subtype in bits 0 and 1 and the link id plus one above
     * them; link 0 means unlinked and is returned as -1. Argument 13 gives subtype 1 and link 2.
     */
    public static int getCellSubtype(int x, int y) {
        return getCellArg(x, y) & 3;
    }

    public static int getCellLink(int x, int y) {
        int link = getCellArg(x, y) >> 2;
        if (link == 0) {
            return -1;
        }
        return link - 1;
    }

    public static boolean isWrapX() {
        return wrapX;
    }

    public static boolean isWrapY() {
        return wrapY;
    }

    /**
     * Neighbour steps wrap only at the exact edge of a wrapping axis; otherwise they can return -1
     * or mapWidth, which the bounds checks treat as outside.
     */
    public static int prevX(int x) {
        if (x == 0 && wrapX) {
            return mapWidth - 1;
        }
        return x - 1;
    }

    public static int nextX(int x) {
        if (x == mapWidth - 1 && wrapX) {
            return 0;
        }
        return x + 1;
    }

    public static int prevY(int y) {
        if (y == 0 && wrapY) {
            return mapHeight - 1;
        }
        return y - 1;
    }

    public static int nextY(int y) {
        if (y == mapHeight - 1 && wrapY) {
            return 0;
        }
        return y + 1;
    }

    /**
     * Pixel to cell by shifting out 6 bits. Wrapping corrects by one map width only, so the input
     * must lie within one map width of the map; non-wrapping axes clamp to the first or last cell.
     */
    public static int tileXFromPixel(int x) {
        int cell = x >> 6;
        if (wrapX) {
            if (cell < 0) {
                cell += mapWidth;
            } else if (cell >= mapWidth) {
                cell -= mapWidth;
            }
        } else {
            cell = MathUtil.clamp(cell, 0, mapWidth - 1);
        }
        return cell;
    }

    public static int tileYFromPixel(int y) {
        int cell = y >> 6;
        if (wrapY) {
            if (cell < 0) {
                cell += mapHeight;
            } else if (cell >= mapHeight) {
                cell -= mapHeight;
            }
        } else {
            cell = MathUtil.clamp(cell, 0, mapHeight - 1);
        }
        return cell;
    }

    /**
     * Pixel centre of a cell: cell 3 maps to 3 * 64 + 32 = 224.
     */
    public static int tileToPixelX(int x) {
        return (x << 6) + 32;
    }

    public static int tileToPixelY(int y) {
        return (y << 6) + 32;
    }

    /**
     * Solid means plain wall types 0 to 35, trap walls 57 to 77 or breakable walls 78 to 119;
     * floor 36 and river types 37 to 56 lie between.
     */
    public static boolean isSolid(int code) {
        if ((code < 0 || code > 35) && !isBreakableWall(code) && !isTrapWall(code)) {
            return false;
        }
        return true;
    }

    public static boolean isBreakableWall(int code) {
        if (code < 78 || code > 119) {
            return false;
        }
        return true;
    }

    public static boolean isTrapWall(int code) {
        if (code < 57 || code > 77) {
            return false;
        }
        return true;
    }

    public static boolean isFloor(int code) {
        if (code < 36 || code > 36) {
            return false;
        }
        return true;
    }

    public static boolean isRiver(int code) {
        if (code < 37 || code > 56) {
            return false;
        }
        return true;
    }

    /**
     * Types 53 and 54 are the river corner types; setCellType gives them no movement flags.
     */
    private static boolean isRiverCorner(int code) {
        if (code != 53 && code != 54) {
            return false;
        }
        return true;
    }

    /**
     * Picks the wall type for a solid cell from its neighbours, then sets its extra nibble to 6.
     * Stage-start maps keep the types loadMap stored and only get the nibble.
     */
    private static void updateWallTile(int x, int y) {
        if (!isStageStart()) {
            int wallType = 0;

            int minY = prevY(y);
            int maxY = nextY(y);
            int minX = prevX(x);
            int maxX = nextX(x);

            int topCode = getCell(x, minY);
            int bottomCode = getCell(x, maxY);
            int leftCode = getCell(minX, y);
            int rightCode = getCell(maxX, y);

            boolean topSolid = isSolid(topCode);
            boolean bottomSolid = isSolid(bottomCode);
            boolean leftSolid = isSolid(leftCode);
            boolean rightSolid = isSolid(rightCode);
            boolean diagSolid = isSolid(getCell(minX, maxY));

            // Non-arcade rules: a cell with all four sides solid is typed by its first open
            // diagonal, one with three solid sides by the open side, and the rest by whether the
            // previous row and previous column are open.
            if (isInGame()) {
                int solidCount = (topSolid ? 1 : 0) + (bottomSolid ? 1 : 0) + (leftSolid ? 1 : 0) + (rightSolid ? 1 : 0);

                if (solidCount == 4) {
                    if (!isSolid(getCell(minX, minY))) {
                        wallType = 8;
                    } else if (!isSolid(getCell(maxX, minY))) {
                        wallType = 10;
                    } else if (!isSolid(getCell(minX, maxY))) {
                        wallType = 9;
                    } else {
                        wallType = 11;
                    }
                } else if (solidCount == 3) {
                    if (!isSolid(topCode)) {
                        wallType = 1;
                    } else if (!isSolid(bottomCode)) {
                        wallType = 0;
                    } else if (!isSolid(leftCode)) {
                        wallType = 3;
                    } else {
                        wallType = 2;
                    }
                } else if (!isSolid(topCode)) {
                    if (!isSolid(leftCode)) {
                        wallType = 7;
                    } else {
                        wallType = 5;
                    }
                } else if (!isSolid(leftCode)) {
                    wallType = 6;
                } else {
                    wallType = 4;
                }

                // A solid cell at (prevX, nextY) turns types 0 and 3 into 12 and 13.
                if (diagSolid) {
                    switch (wallType) {
                        case 0:
                            wallType = 12;
                            break;
                        case 3:
                            wallType = 13;
                            break;
                        default:
                            break;
                    }
                }
            } else if (isArcadeMode()) {
                // Arcade rules keep the wall family (0 plain, 57 trap, 78 breakable) and add a
                // mask: previous row 1, next row 2, previous column 4, next column 8. A plain wall
                // with solid previous row and column becomes 5, a breakable one 83.
                int current = getCell(x, y);
                int baseType = 0;
                if (isBreakableWall(current)) {
                    baseType = 78;
                } else if (isTrapWall(current)) {
                    baseType = 57;
                }

                wallType = baseType
                        + ((topSolid ? 1 : 0) | (bottomSolid ? 2 : 0) | (leftSolid ? 4 : 0) | (rightSolid ? 8 : 0));

                // This remap compares against small values, so only plain walls change with a
                // solid diagonal: 2 to 19, 3 to 17, 4 to 18, 12 to 16.
                if (diagSolid) {
                    switch (wallType) {
                        case 2:
                            wallType = 19;
                            break;
                        case 3:
                            wallType = 17;
                            break;
                        case 4:
                            wallType = 18;
                            break;
                        case 12:
                            wallType = 16;
                            break;
                        default:
                            break;
                    }
                }
            }

            setCellType(x, y, wallType);
        }

        setCellExtra2(x, y, 6);
    }

    /**
     * A new floor cell loses all movement flags through setCellType and gets its corner nibble
     * from the cells around it.
     */
    private static void makeFloor(int x, int y) {
        setCellType(x, y, 36);
        updateWallCorners(x, y);
    }

    /**
     * Corner nibble from (prevX, y), (x, nextY) and (prevX, nextY): both sides solid gives 2, side
     * with diagonal 0, side alone 4, next row with diagonal 1, next row alone 5, diagonal alone 3,
     * none 6.
     */
    private static void updateWallCorners(int x, int y) {
        int maxY = nextY(y);
        int minX = prevX(x);

        boolean bottomSolid = isSolid(getCell(x, maxY));
        boolean leftSolid = isSolid(getCell(minX, y));
        boolean diagSolid = isSolid(getCell(minX, maxY));

        int wallType = 6;
        if (leftSolid) {
            if (bottomSolid) {
                wallType = 2;
            } else if (diagSolid) {
                wallType = 0;
            } else {
                wallType = 4;
            }
        } else if (bottomSolid) {
            if (diagSolid) {
                wallType = 1;
            } else {
                wallType = 5;
            }
        } else if (diagSolid) {
            wallType = 3;
        }

        setCellExtra2(x, y, wallType);
    }

    /**
     * Turns a wall into floor and refreshes the cells whose look depends on it: its four side
     * neighbours and (nextX, prevY), which sees this cell as its (prevX, nextY) diagonal in
     * updateWallCorners and updateWallTile.
     */
    public static void breakWall(int x, int y) {
        setWallHits(x, y, 0);
        makeFloor(x, y);

        int minX = prevX(x);
        int maxX = nextX(x);
        int minY = prevY(y);
        int maxY = nextY(y);

        refreshTile(x, minY);
        refreshTile(x, maxY);
        refreshTile(minX, y);
        refreshTile(maxX, y);
        refreshTile(maxX, minY);
    }

    /**
     * Only floor 36 and plain walls 0 to 35 are recomputed; trap and breakable walls keep their
     * type.
     */
    private static void refreshTile(int x, int y) {
        int code = getCell(x, y);
        if (code >= 36 && code <= 36) {
            makeFloor(x, y);
        } else if (code >= 0 && code <= 35) {
            updateWallTile(x, y);
        }
    }

    public static boolean isObjectTile(int code) {
        if (code < 55 || code > 93) {
            return false;
        }
        return true;
    }

    /**
     * Which codes count as pickups depends on the mode: 94 to 111 in arcade, 123 to 126 in squad
     * rules, 130 to 132 in the arena.
     */
    public static boolean isPickup(int code) {
        if (isArcadeMode()) {
            if (code < 94 || code > 111) {
                return false;
            }
            return true;
        }
        if (isSquadMode()) {
            if (code == 123 || code == 124 || code == 125 || code == 126) {
                return true;
            }
            return false;
        }
        if (isArenaMode()) {
            if (code == 130 || code == 131 || code == 132) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isGenerator(int code) {
        if (code <= 0 || code > 6) {
            return false;
        }
        return true;
    }

    public static boolean isDoor(int code) {
        if (code < 25 || code > 54) {
            return false;
        }
        return true;
    }

    public static boolean isForceField(int code) {
        if (code < 7 || code > 24) {
            return false;
        }
        return true;
    }

    public static boolean isHardForceField(int code) {
        if (code < 19 || code > 24) {
            return false;
        }
        return true;
    }

    public static boolean isBlock(int code) {
        boolean corner = (code >= 83 && code <= 86);
        if (!corner && (code < 87 || code > 90)) {
            return false;
        }
        return true;
    }

    /**
     * Opens the whole connected run of closed door cells: recursion goes to the previous row, next
     * row and previous column, while the loop walks along the next columns. Each visited cell
     * stops being a closed door, which ends the recursion.
     */
    public static void openDoor(int x, int y) {
        while (isDoor(getCellCode(x, y)) && !isCellFree(x, y)) {
            // Arcade removes the door cell; other modes keep the door code but clear its flags, so
            // the cell reads free and closeDoor can shut it again.
            if (isArcadeMode()) {
                clearCell(x, y);
            } else {
                setCellHighBits(x, y, 0);
            }
            openDoor(x, prevY(y));
            openDoor(x, nextY(y));
            openDoor(prevX(x), y);
            x = nextX(x);
        }
    }

    /**
     * Inverse of openDoor on free door cells: sets bits 28 to 31 and removes each alive active
     * enemy caught near the cell.
     */
    private static void closeDoor(int x, int y) {
        while (isDoor(getCellCode(x, y)) && isCellFree(x, y)) {
            setCellHighBits(x, y, 15 << 28);

            for (int i = 0; i < GameLogic.getActiveCount(); i++) {
                int id = GameLogic.getActiveEnemy(i);
                if (!GameLogic.isEnemyAlive(id)) {
                    continue;
                }

                // The rectangle passed to MathUtil.inRect starts 32 pixels before the cell on each
                // axis and is 128 pixels wide and high, so it is centred on the cell centre.
                if (!MathUtil.inRect(GameLogic.getEnemyX(id), GameLogic.getEnemyY(id),
                        (x << 6) + 32 - 32 - 32,
                        (y << 6) + 32 - 32 - 32,
                        128, 128)) {
                    continue;
                }

                GameLogic.removeEnemy(id, true);
            }

            closeDoor(x, prevY(y));
            closeDoor(x, nextY(y));
            closeDoor(prevX(x), y);
            x = nextX(x);
        }
    }

    /**
     * Flood-fills a new hit value over connected soft force-field cells. Cells already holding the
     * value, hard fields and non-fields stop the fill, which keeps it finite.
     */
    public static void setForceFieldHits(int x, int y, int value) {
        while (true) {
            int code = getCellCode(x, y);
            if (!isForceField(code) || isHardForceField(code) || getCellArg(x, y) == value) {
                break;
            }
            setCellArg(x, y, value);
            // Value 0 or less removes the field; exactly 2, the only value meeting both tests,
            // swaps codes 7 to 12 for 13 to 18; other values only change the argument.
            if (value <= 0) {
                clearCell(x, y);
            } else if (value <= 2 && value + 1 > 2) {
                int breakType = code;
                switch (code) {
                    case 7:
                        breakType = 13;
                        break;
                    case 8:
                        breakType = 14;
                        break;
                    case 9:
                        breakType = 15;
                        break;
                    case 10:
                        breakType = 16;
                        break;
                    case 11:
                        breakType = 17;
                        break;
                    case 12:
                        breakType = 18;
                        break;
                    default:
                        break;
                }
                setCellCode(x, y, breakType);
            }

            setForceFieldHits(x, prevY(y), value);
            setForceFieldHits(x, nextY(y), value);
            setForceFieldHits(prevX(x), y, value);
            x = nextX(x);
        }
    }

    /**
     * Sets the hit value on a 2 by 2 block. Value 0 or less clears the cells, exactly 2 swaps 83
     * to 86 for 87 to 90.
     */
    public static void setBlockHits(int x, int y, int value) {
        while (true) {
            int code = getCellCode(x, y);
            if (!isBlock(code) || getCellArg(x, y) == value) {
                break;
            }
            setCellArg(x, y, value);
            if (value <= 0) {
                clearCell(x, y);
            } else if (value <= 2 && value + 1 > 2) {
                int breakType = code;
                switch (code) {
                    case 83:
                        breakType = 87;
                        break;
                    case 84:
                        breakType = 88;
                        break;
                    case 85:
                        breakType = 89;
                        break;
                    case 86:
                        breakType = 90;
                        break;
                }
                setCellCode(x, y, breakType);
            }

            // go on to the next cell of the 2x2 block
            switch (code) {
                // The walk goes from 83 to the next column (84), from 84 to the next row (86),
                // from 86 to the previous column (85) and from 85 to the previous row (83), the
                // layout loadMap assigns; it ends on a cell already holding the value or on a
                // non-block.
                case 83:
                case 87:
                    x = nextX(x);
                    break;
                case 84:
                case 88:
                    y = nextY(y);
                    break;
                case 85:
                case 89:
                    y = prevY(y);
                    break;
                case 86:
                case 90:
                    x = prevX(x);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Tries to start an enemy in an allocated slot at (col, row). The cell must not be a wall,
     * must hold no object other than codes 62 and 82, portals or force fields, must be visible and
     * enterable; shooters also need the walkable cell one column inward. No unit may be within 64
     * pixels of the cell centre and no other alive enemy within their collision radius.
     */
    private static boolean tryPlaceEnemy(int slot, int type, int enemyLevel, int row, int col, int dir, boolean shooter) {
        int code = getCellCode(col, row);
        boolean allowed = true;

        if (isWall(col, row)
                || (code != 0 && code != 62 && code != 82 && !isPortalCode(code) && !isForceField(code))
                || !LevelView.isTileInView(col, row)
                || !GameLogic.canEnter(col, row, shooter)) {
            allowed = false;
        }

        // Shooters anchor one column inward from their view edge: right of the first visible
        // column, otherwise left. Other enemies anchor on their own cell.
        int anchorCol = col;
        if (shooter) {
            if (col == LevelView.getFirstColumn()) {
                anchorCol++;
            } else {
                anchorCol--;
            }

            if (!GameLogic.isWalkable(anchorCol, row, false)) {
                allowed = false;
            }
        }

        if (allowed) {
            int x = (col << 6) + 32;
            int y = (row << 6) + 32;

            for (int i = 0; i < GameLogic.getUnitCount(); i++) {
                // 4096 is 64 squared, one cell width.
                if (distanceSquared(x, y, GameLogic.getUnitX(i), GameLogic.getUnitY(i)) < 4096) {
                    allowed = false;
                    break;
                }
            }

            if (allowed) {
                for (int i = 0; i < GameLogic.getActiveCount(); i++) {
                    int other = GameLogic.getActiveEnemy(i);
                    if (!GameLogic.isEnemyAlive(other) || slot == other) {
                        continue;
                    }

                    if (distanceSquared(x, y, GameLogic.getEnemyX(other), GameLogic.getEnemyY(other)) < GameLogic
                            .collisionRadiusSq(slot, other)) {
                        allowed = false;
                        break;
                    }
                }
            }
        }

        // The anchor cell is blocked after spawning; callers use the return value to stop
        // searching.
        if (allowed) {
            GameLogic.spawnEnemy(slot, type, enemyLevel, col, row, anchorCol);
            GameLogic.setEnemyDirection(slot, dir);
            GameLogic.blockCell(anchorCol, row);
            GameLogic.addActiveEnemy(slot);
        }

        return allowed;
    }

    public static int getSecretX() {
        return secretX;
    }

    public static int getSecretY() {
        return secretY;
    }

    public static int getSecretWidth() {
        return secretWidth;
    }

    public static int getSecretHeight() {
        return secretHeight;
    }

    /**
     * Only applies during a stage run and while the rectangle has positive size.
     */
    private static boolean isInSecretArea(int x, int y) {
        if (!isStageRun() || secretWidth <= 0 || secretHeight <= 0) {
            return false;
        }
        if (!MathUtil.inRect(x, y, secretX, secretY, secretWidth, secretHeight)) {
            return false;
        }
        return true;
    }

    public static void revealSecretArea() {
        secretHeight = 0;
        secretWidth = 0;
        secretY = 0;
        secretX = 0;
    }

    /**
     * Arcade opens every closed door on the map. The other modes open only the closed doors listed
     * in the zones, through toggleDoor without a sound per door; one sound plays at the end when
     * full is set.
     */
    public static void openAllDoors(boolean full) {
        if (!isSquadMode() && !isArenaMode()) {
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    if (!isDoor(getCellCode(x, y))) {
                        continue;
                    }
                    openDoor(x, y);
                }
            }
        } else {
            for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
                int entries = zones[zoneIndex][1][0];
                for (int i = 0; i < entries; i++) {
                    int x = zones[zoneIndex][1][1 + (i << 1)];
                    int y = zones[zoneIndex][1][1 + (i << 1) + 1];

                    if (!isDoor(getCellCode(x, y)) || isCellFree(x, y)) {
                        continue;
                    }

                    toggleDoor(x, y, false);
                }
            }
        }

        if (full) {
            GameEngine.playSound(7);
        }
    }

    /**
     * Presses the switch at (x, y) and, when all switches of its zone are down, toggles each door
     * of the zone. A switch already down is ignored, so repeated calls do not retrigger the doors.
     */
    public static void pressSwitch(int x, int y) {
        if (isSwitchPressed(x, y)) {
            return;
        }

        if (isFinalStage()) {
            GameLogic.startEnrage();
        }

        // The pressed bit is set before the zone search, so a switch outside any zone still stays
        // down.
        setCellHighBits(x, y, getCellHighBits(x, y) | (1 << 25));

        int zoneIndex = -1;
        for (int i = 0; i < zoneCount && zoneIndex == -1; i++) {
            int entries = zones[i][0][0];
            for (int j = 0; j < entries && zoneIndex == -1; j++) {
                if (zones[i][0][1 + (j << 2)] == x && zones[i][0][1 + (j << 2) + 1] == y) {
                    // Codes 76 and 78 are timed: their remaining time restarts at the stored
                    // delay, and update releases them when it runs out.
                    if (getCellCode(x, y) == 76 || getCellCode(x, y) == 78) {
                        zones[i][0][1 + (j << 2) + 3] = zones[i][0][1 + (j << 2) + 2];
                    }
                    zoneIndex = i;
                }
            }
        }

        if (zoneIndex == -1) {
            return;
        }

        // All switches must be down at once; timed ones count only until their timers expire.
        boolean allBlocked = true;
        boolean anyTimer = false;

        int entries = zones[zoneIndex][0][0];
        for (int i = 0; i < entries; i++) {
            allBlocked &= isSwitchPressed(
                    zones[zoneIndex][0][1 + (i << 2)],
                    zones[zoneIndex][0][1 + (i << 2) + 1]);
            if (zones[zoneIndex][0][1 + (i << 2) + 2] != 0) {
                anyTimer = true;
            }
        }

        if (!allBlocked) {
            return;
        }

        // A completed zone with any timed switch has all delays and timers zeroed, so its switches
        // stay down and later presses copy a zero delay.
        if (anyTimer) {
            for (int i = 0; i < entries; i++) {
                zones[zoneIndex][0][1 + (i << 2) + 2] = 0;
                zones[zoneIndex][0][1 + (i << 2) + 3] = 0;
            }
        }

        // Each listed door flips: open doors close and closed ones open, with a sound per door.
        entries = zones[zoneIndex][1][0];
        for (int i = 0; i < entries; i++) {
            toggleDoor(zones[zoneIndex][1][1 + (i << 1)], zones[zoneIndex][1][1 + (i << 1) + 1], true);
        }
    }

    /**
     * Closes a free door run or opens a closed one; non-door cells are ignored.
     */
    private static void toggleDoor(int x, int y, boolean playSnd) {
        if (!isDoor(getCellCode(x, y))) {
            return;
        }
        if (isCellFree(x, y)) {
            closeDoor(x, y);
        } else {
            openDoor(x, y);
        }
        if (playSnd) {
            GameEngine.playSound(7);
        }
    }

    public static int getPulseColor() {
        return pulseColor;
    }

    public static void playHeroVoice(int trackIndex) {
        switch (trackIndex) {
            case 0:
                GameEngine.playSound(0);
                return;
            case 1:
                GameEngine.playSound(1);
                return;
            case 2:
                GameEngine.playSound(2);
                return;
            case 3:
                GameEngine.playSound(3);
                break;
            default:
                return;
        }
    }

    /**
     * True only for positive even values; after flashScreen(3, ...) the next state-1 tick lowers
     * it to 2 and it blinks for that tick, then 1 and 0 do not.
     */
    public static boolean isBlinking() {
        if (flashTimer > 0 && (flashTimer % 2) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Bomb effect: alive active enemies are scored and damaged, visible generators lose levels,
     * then the screen flashes.
     */
    public static void detonateBomb(int stageArg, boolean reset) {
        int bonusCount = GameLogic.getMagicPower(stageArg);
        if (reset) {
            // With reset the power drops by one but not below 1.
            bonusCount = MathUtil.max(bonusCount - 1, 1);
        }

        for (int i = 0; i < GameLogic.getActiveCount(); i++) {
            int id = GameLogic.getActiveEnemy(i);
            if (!GameLogic.isEnemyAlive(id)) {
                continue;
            }
            // Type 6 enemies are skipped while not visible.
            if (GameLogic.getEnemyType(id) == 6 && !GameLogic.isEnemyVisible(id)) {
                continue;
            }

            // Type 5 enemies are removed outright and pay their reward times their growth step.
            if (GameLogic.getEnemyType(id) == 5) {
                addScore(GameLogic.getEnemyReward(id) * GameLogic.getGrowthStep(id));
                GameLogic.removeEnemy(id, true);
            } else {
                addScore(GameLogic.getEnemyReward(id));
                GameLogic.damageEnemy(id, bonusCount);
            }
        }

        int fallback = GameLogic.getGeneratorMagic(stageArg);
        if (reset) {
            fallback = MathUtil.max(fallback - 1, 1);
        }

        // Generators are not hit in the arena. Elsewhere each visible generator outside the secret
        // area gives 10 points and loses fallback levels, and one that would go below 0 is
        // removed: level 2 with fallback 1 becomes 1, level 0 with fallback 1 is cleared.
        if (!isArenaMode()) {
            int maxX = nextX(LevelView.getLastColumn());
            int maxY = nextY(LevelView.getLastRow());
            for (int y = LevelView.getFirstRow(); y != maxY; y = nextY(y)) {
                for (int x = LevelView.getFirstColumn(); x != maxX; x = nextX(x)) {
                    if (isInSecretArea(x, y)) {
                        continue;
                    }
                    if (!isGenerator(getCellCode(x, y))) {
                        continue;
                    }

                    addScore(10);
                    int left;
                    if ((left = getGeneratorLevel(x, y) - fallback) < 0) {
                        clearCell(x, y);
                    } else {
                        setCellArg(x, y, left);
                    }
                }
            }
        }

        // Message 17 appears once, and only in hard arcade games, see showMessageOnce.
        flashScreen(3, 0xFFFFFF);
        showMessageOnce(17, 0);

        if (isTutorial()) {
            bonusTimer = 3000;
        }
    }

    public static void flashScreen(int ticks, int color) {
        flashTimer = ticks;
        pulseColor = color;
    }

    /**
     * Breaks every trap wall into floor and clears every code 59 object.
     */
    public static void removeTrapWalls() {
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (isTrapWall(getCell(x, y))) {
                    breakWall(x, y);
                } else if (getCellCode(x, y) == 59) {
                    clearCell(x, y);
                }
            }
        }
    }

    /**
     * Map loading step chosen by stageType: 19 reads the map file, 21 places arena items, 31
     * places units and starts play. Any exception or error sets GameEngine.retryLoading to 1.
     */
    public static void loadStage(int stageType) {
        try {
            switch (stageType) {
                case 19: {
                    byte[] data;
                    boolean flipX = false;
                    boolean flipY = false;

                    if (isSquadMode()) {
                        // Tutorial files: a start map at level 0, portal maps named after
                        // selectedSlot on levels 2, 4, 6 and 8, and a shared map otherwise.
                        if (isTutorial()) {
                            switch (level) {
                                case 0:
                                    data = ByteReader.readResource("/tstart.gqd");
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                    data = ByteReader.readResource("/t" + selectedSlot + ".gqd");
                                    break;
                                default:
                                    data = ByteReader.readResource("/tc.gqc");
                                    break;
                            }
                        } else if (isStageStart()) {
                            // Squad files are named from stage, and for a stage run also from
                            // selectedSlot and level.
                            data = ByteReader.readResource("/" + stage + ".gqc");
                        } else if (isStageRun()) {
                            data = ByteReader.readResource("/" + stage + "_" + selectedSlot + "_" + level + ".gqd");
                        } else {
                            data = ByteReader.readResource("/boss" + stage + ".gqd");
                        }
                    } else if (isArenaMode()) {
                        // The arena loads one of five maps at random.
                        data = ByteReader.readResource("/" + MathUtil.randomBelow(5) + ".gs");
                    } else {
                        // block is the number of completed tens of levels; the treasure test makes
                        // levels 9, 19, 29 and so on treasure levels, alternating between two
                        // files by block parity.
                        int block = level / 10;

                        // every tenth level is a treasure level
                        treasureLevel = (((level + 1) % 10) == 0);

                        if (treasureLevel) {
                            data = ByteReader.readResource("/treasure" + (block % 2) + ".gc");
                        } else {
                            // Subtracting block skips the treasure levels, so ordinary levels use
                            // consecutive indices: level 23 gives 21 and level 45 gives 41. Above
                            // 160 the index is random below 160.
                            int index = level - block;
                            if (index > 160) {
                                index = MathUtil.randomBelow(160);
                            }

                            // The index picks one of 40 files and, by its band of 40, a mirror: 0
                            // to 39 none, 40 to 79 x, 80 to 119 y, 120 to 159 both. Index 41 loads
                            // file 1 mirrored in x.
                            switch (index / 40 % 4) {
                                case 1:
                                    flipX = true;
                                    break;
                                case 2:
                                    flipY = true;
                                    break;
                                case 3:
                                    flipX = true;
                                    flipY = true;
                                    break;
                                default:
                                    break;
                            }

                            data = ByteReader.readResource("/" + (index % 40) + ".gc");
                        }
                    }

                    loadMap(data, flipX, flipY);
                    return;
                }
                case 21:
                    if (isArenaMode()) {
                        placeItems();
                        return;
                    }
                    break;
                // Finds the start cell (code 55 arcade, 61 stage start, 70 stage run or end, 91
                // arena): skip counts down from 0, so the first match in row order is used, and
                // with none the start stays at (0, 0).
                case 31: {
                    int x = 0;
                    int y = 0;
                    int target = 55;
                    int skip = 0;
                    if (isStageStart()) {
                        target = 61;
                    } else if (isStageRun() || isStageEnd()) {
                        target = 70;
                    } else if (isArenaMode()) {
                        target = 91;
                    }
                    for (int y2 = 0; y2 < mapHeight; y2++) {
                        for (int x2 = 0; x2 < mapWidth; x2++) {
                            if (getCellCode(x2, y2) == target && skip-- == 0) {
                                x = x2;
                                y = y2;
                            }
                        }
                    }

                    // With a portal selected the squad starts beside that portal, one column
                    // toward the map's middle.
                    if (isStageStart()) {
                        if (selectedSlot != -1) {
                            x = findPortalX(selectedSlot);
                            if (x < (mapWidth / 2)) {
                                x++;
                            } else {
                                x--;
                            }
                            y = findPortalY(selectedSlot);
                        }
                        // With a portal selected, units 1 to 3 line up at the middle column and
                        // its two neighbours; otherwise they surround the start: 1 at the next
                        // column, 2 at the previous, 3 on the next row. Unit 0 is placed here too
                        // and again below with its facing.
                        for (int i = 0; i < GameLogic.getUnitCount(); i++) {
                            int px = x;
                            int py = y;
                            if (selectedSlot != -1) {
                                if (i == 1) {
                                    px = mapWidth / 2;
                                } else if (i == 2) {
                                    px = prevX(mapWidth / 2);
                                } else if (i == 3) {
                                    px = nextX(mapWidth / 2);
                                }
                            } else {
                                if (i == 1) {
                                    px = nextX(px);
                                } else if (i == 2) {
                                    px = prevX(px);
                                } else if (i == 3) {
                                    py = nextY(py);
                                }
                            }
                            GameLogic.placeUnit(i, px, py, 6);
                        }
                    } else if (isStageEnd()) {
                        // Stage end: units 1 to 3 stand at x - 1, x + 1 and x + 2 on the start
                        // row.
                        for (int i2 = 0; i2 < GameLogic.getUnitCount(); i2++) {
                            int px2 = x;
                            int py2 = y;
                            if (i2 == 1) {
                                px2--;
                            } else if (i2 == 2) {
                                px2++;
                            } else if (i2 == 3) {
                                px2 += 2;
                            }
                            GameLogic.placeUnit(i2, px2, py2, 6);
                        }
                    }
                    // Per-map clocks: the arena round gets 2400 ticks and its first budget
                    // increase after 80; a treasure level gets 800 ticks and an empty bonus.
                    if (isArenaMode()) {
                        setTimeLeft(1200 << 1);
                        spawnTimer = 10 << 3;
                        spawnCount = 0;
                    } else if (isTreasureLevel()) {
                        setTimeLeft(100 << 3);
                        bonus = 0;
                    }
                    if (isArcadeMode()) {
                        idleTicks = 0;
                        stolenItem = -1;
                    }
                    // face away from the nearest map edge
                    int unitLeft = 6;
                    // Ties favour the left edge, then right, then top; a start nearest the bottom
                    // keeps 6. With a 30 by 20 map and start (25, 10), distances 25, 5, 10, 10
                    // give 4.
                    if (isSquadMode() || isArenaMode()) {
                        int leftDist = x;
                        int rightDist = mapWidth - x;
                        int topDist = y;
                        int botDist = mapHeight - y;
                        if (leftDist <= rightDist && leftDist <= topDist && leftDist <= botDist) {
                            unitLeft = 0;
                        } else if (rightDist <= leftDist && rightDist <= topDist && rightDist <= botDist) {
                            unitLeft = 4;
                        } else if (topDist <= leftDist && topDist <= rightDist && topDist <= botDist) {
                            unitLeft = 2;
                        }
                    }
                    GameLogic.placeUnit(0, x, y, unitLeft);
                    flashTimer = 0;
                    spawnCooldown = 0;
                    nextSpawn = 0;
                    // freezeTimer is cleared only on stage-start and stage-end maps.
                    if (isStageStart() || isStageEnd()) {
                        freezeTimer = 0;
                    }
                    GameLogic.resetInput();
                    LevelView.requestPanelRedraw();
                    // enterState runs directly, so the map is in state 0 at once with stateTicks
                    // at 0.
                    enterState(0);
                    playMusic();
                    break;
                }
                default:
                    break;
            }
            return;
        } catch (Exception e1) {
            GameEngine.retryLoading = 1;
        } catch (Throwable th) {
            GameEngine.retryLoading = 1;
        }
    }

    public static void releaseMap() {
        cellBits = null;
        cellCodes = null;
        markers = null;
        zones = null;
    }

    public static void setStolenItem(int step) {
        stolenItem = step;
    }

    /**
     * Builds the map from a byte resource: a two-byte size, a mode-specific header, then one byte
     * per cell, followed by passes that shape walls, rivers, doors, force fields, blocks and
     * portals from their neighbours. The header layout and several passes depend on phase and
     * subState, so those must be set before loading.
     */
    private static void loadMap(byte[] data, boolean flipX, boolean flipY) {
        int baseX = 0;
        int baseY = 0;
        int powerupSpots = 0;

        int pos = 0;
        // Header bytes are read as signed values, so sizes and counts above 127 would read as
        // negative.
        int width = data[pos++];
        int height = data[pos++];

        mapWidth = width;
        mapHeight = height;

        if (isArcadeMode()) {
            // Arcade header: one byte of two nibbles gives mapType and mapVariant, each reduced
            // into range, so 0x25 gives type 2 and variant 5 % 3 = 2. A second byte does the same
            // for theme and variant B, and a flags byte sets wrapping, bit 0 for x and bit 1 for
            // y.
            int packed = data[pos++] & 0xFF;
            mapType = packed >> 4;
            mapVariant = packed & 0xF;
            mapType %= 5;
            if (mapType == 4) {
                mapType = 0;
            }

            int typeMax = 1;
            switch (mapType) {
                case 0:
                    typeMax = 7;
                    break;
                case 1:
                    typeMax = 2;
                    break;
                case 2:
                    typeMax = 3;
                    break;
                case 3:
                    typeMax = 4;
                    break;
                case 4:
                    typeMax = 3;
                    break;
            }

            mapVariant %= typeMax;

            int theme = data[pos++] & 0xFF;
            mapTheme = theme >> 4;
            mapVariantB = theme & 0xF;
            mapTheme %= 9;

            int variantMax = 1;
            switch (mapTheme) {
                case 0:
                    variantMax = 3;
                    break;
                case 1:
                    variantMax = 4;
                    break;
                case 3:
                    variantMax = 2;
                    break;
                case 8:
                    variantMax = 2;
                    break;
            }
            mapVariantB %= variantMax;

            int flags = data[pos++];
            wrapX = (flags & 0x01) != 0;
            wrapY = (flags & 0x02) != 0;
        } else {
            wrapX = false;
            wrapY = false;

            // Other modes: tutorial markers first, five signed bytes each.
            markerCount = data[pos++];
            markers = new int[markerCount * 5];

            for (int i = 0; i < markerCount; i++) {
                for (int j = 0; j < 5; j++) {
                    markers[i * 5 + j] = data[pos++];
                }
            }

            // Stage-start header: the portal groups, each with a count, the door cell, the
            // suppression rectangle and count triples of x, y and id.
            if (isStageStart()) {
                portalGroupCount = data[pos++];
                portalGroups = new int[portalGroupCount][];

                for (int e = 0; e < portalGroupCount; e++) {
                    int segmentCount = data[pos++];
                    portalGroups[e] = new int[7 + segmentCount * 3];

                    portalGroups[e][0] = segmentCount;
                    portalGroups[e][1] = data[pos++];
                    portalGroups[e][2] = data[pos++];
                    portalGroups[e][3] = data[pos++];
                    portalGroups[e][4] = data[pos++];
                    portalGroups[e][5] = data[pos++];
                    portalGroups[e][6] = data[pos++];

                    for (int i = 0; i < segmentCount; i++) {
                        portalGroups[e][7 + i * 3] = data[pos++];
                        portalGroups[e][7 + i * 3 + 1] = data[pos++];
                        portalGroups[e][7 + i * 3 + 2] = data[pos++];
                    }
                }

                // The group holding the selected portal gets its rectangle applied below; with no
                // match group 0 is used.
                int foundIndex = 0;
                for (int e = 0; e < portalGroupCount; e++) {
                    for (int i = 0; i < portalGroups[e][0]; i++) {
                        if (selectedSlot == portalGroups[e][7 + i * 3 + 2]) {
                            foundIndex = e;
                        }
                    }
                }
                currentGroup = foundIndex;

                // treasureFound is kept across visits to the same stage-start map and only
                // allocated when null, sized by the total entry count.
                if (treasureFound == null) {
                    int total = 0;
                    for (int e = 0; e < portalGroupCount; e++) {
                        total += portalGroups[e][0];
                    }
                    treasureFound = new boolean[total];
                }
            } else if (isStageRun() || isStageEnd()) {
                // Stage-run and stage-end header: zones, then the secret rectangle.
                zoneCount = data[pos++];
                zones = new int[zoneCount][2][];

                for (int z = 0; z < zoneCount; z++) {
                    int zoneEntries = data[pos++];
                    zones[z][0] = new int[1 + (zoneEntries << 2)];
                    zones[z][0][0] = zoneEntries;

                    for (int i = 0; i < zoneEntries; i++) {
                        int zx = data[pos++];
                        int zy = data[pos++];
                        // Delays are stored in units of 40 ticks, and 0 means 400; a byte of 3
                        // gives 120 ticks.
                        int delay = data[pos++] * 40;
                        if (delay == 0) {
                            delay = 400;
                        }

                        zones[z][0][1 + (i << 2)] = zx;
                        zones[z][0][1 + (i << 2) + 1] = zy;
                        zones[z][0][1 + (i << 2) + 2] = delay;
                        zones[z][0][1 + (i << 2) + 3] = 0;
                    }

                    int mapEntries = data[pos++];
                    zones[z][1] = new int[1 + (mapEntries << 1)];
                    zones[z][1][0] = mapEntries;

                    for (int i = 0; i < mapEntries; i++) {
                        int mx = data[pos++];
                        int my = data[pos++];
                        zones[z][1][1 + (i << 1)] = mx;
                        zones[z][1][1 + (i << 1) + 1] = my;
                    }
                }

                secretX = data[pos++];
                secretY = data[pos++];
                secretWidth = data[pos++];
                secretHeight = data[pos++];
            }
        }

        // non-wrapping arcade maps get a one-cell border
        boolean addWallX = isArcadeMode() && !wrapX;
        boolean addWallY = isArcadeMode() && !wrapY;

        // The border shifts map content by one cell and is filled with plain wall after the cells
        // are read.
        if (addWallX) {
            mapWidth += 2;
            baseX = 1;
        }
        if (addWallY) {
            mapHeight += 2;
            baseY = 1;
        }

        pixelWidth = mapWidth << 6;
        pixelHeight = mapHeight << 6;
        cellBits = new int[mapHeight][mapWidth];
        cellCodes = new int[mapHeight][mapWidth];

        int hiddenCount = 0;

        // Mirroring only changes where a cell lands; the byte stream is read in the same order.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ty = y + baseY;
                int tx = x + baseX;

                if (flipY) {
                    ty = height - 1 - y + baseY;
                }
                if (flipX) {
                    tx = width - 1 - x + baseX;
                }

                // Each cell byte holds a category in its low 2 bits and a sprite number in the
                // upper 6. Byte 0x09 is category 1, sprite 2: an enemy of type 0 with argument 1.
                int tile = data[pos] & 3;
                int sprite = (data[pos] & 0xFF) >> 2;
                pos++;

                // Type 254 marks an empty cell; the second pass turns it into floor.
                int type = 254;
                int bits = 0;
                int code = 0;
                int arg = 0;
                int unitType = -1;
                int unitArg = 0;
                boolean clearAfter = false;

                switch (tile) {
                    // Category 0 is terrain: plain, breakable (with 2 hits) and trap walls,
                    // rivers, doors and type 255. Sprite 8 is a door that starts open.
                    case 0:
                        switch (sprite) {
                            case 1:
                                type = 0;
                                break;
                            case 2:
                                type = 78;
                                bits = 2;
                                break;
                            case 3:
                                type = 57;
                                break;
                            case 4:
                                code = 25;
                                break;
                            case 5:
                                type = 37;
                                break;
                            case 6:
                                type = 255;
                                break;
                            case 7:
                                type = 54;
                                break;
                            case 8:
                                code = 25;
                                clearAfter = true;
                                break;
                        }
                        // On stage-start maps sprites 7 to 42 are direct wall types 0 to 35 and
                        // replace the choices above.
                        if (isStageStart()) {
                            if (sprite >= 7 && sprite <= 42) {
                                type = sprite - 7;
                                code = 0;
                            }
                        }
                        break;
                    // Category 1 places enemies; on stage-end maps types 2 to 4 fall back to 0 or
                    // 1, and type 7 takes the stage as argument.
                    case 1:
                        switch (sprite) {
                            case 1:
                            case 2:
                            case 3:
                                unitType = 0;
                                unitArg = sprite - 1;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                unitType = 1;
                                unitArg = sprite - 4;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                if (isStageEnd()) {
                                    unitType = 0;
                                } else {
                                    unitType = 2;
                                }
                                unitArg = sprite - 7;
                                break;
                            case 10:
                            case 11:
                            case 12:
                                if (isStageEnd()) {
                                    unitType = 1;
                                } else {
                                    unitType = 3;
                                }
                                unitArg = sprite - 10;
                                break;
                            case 13:
                            case 14:
                            case 15:
                                if (isStageEnd()) {
                                    unitType = 1;
                                } else {
                                    unitType = 4;
                                }
                                unitArg = sprite - 13;
                                break;
                            case 16:
                                unitType = 5;
                                break;
                            case 17:
                            case 18:
                            case 19:
                                unitType = 7;
                                unitArg = stage;
                                break;
                            case 20:
                                unitType = 8;
                                break;
                        }
                        break;
                    // Category 2 is generators, codes 1 to 5 with argument 0 to 2; stage-end maps
                    // use only codes 1 and 2.
                    case 2:
                        switch (sprite) {
                            case 1:
                            case 2:
                            case 3:
                                code = 1;
                                arg = sprite - 1;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                code = 2;
                                arg = sprite - 4;
                                break;
                            case 7:
                            case 8:
                            case 9:
                                if (isStageEnd()) {
                                    code = 1;
                                } else {
                                    code = 3;
                                }
                                arg = sprite - 7;
                                break;
                            case 10:
                            case 11:
                            case 12:
                                if (isStageEnd()) {
                                    code = 2;
                                } else {
                                    code = 4;
                                }
                                arg = sprite - 10;
                                break;
                            case 13:
                            case 14:
                            case 15:
                                if (isStageEnd()) {
                                    code = 2;
                                } else {
                                    code = 5;
                                }
                                arg = sprite - 13;
                                break;
                        }
                        break;
                    case 3:
                        // Category 3 objects depend on the mode; arcade breaks out after its
                        // table, squad rules break out before the arena table.
                        if (isArcadeMode()) {
                            switch (sprite) {
                                case 1:
                                    code = 55;
                                    break;
                                case 2:
                                    code = 56;
                                    break;
                                case 3:
                                    code = 59;
                                    break;
                                case 4:
                                    code = 60;
                                    break;
                                case 5:
                                    code = 94;
                                    break;
                                case 6:
                                    code = 95;
                                    break;
                                case 7:
                                    code = 96;
                                    break;
                                case 9:
                                    code = 98;
                                    break;
                                case 10:
                                    code = 99;
                                    break;
                                case 11:
                                    code = 102;
                                    break;
                                case 12:
                                    code = 103;
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                    // Powerup spots reuse savedTile when set, else a random code
                                    // from MathUtil.randomRange(104, 110); each is counted for the
                                    // keep-one pass.
                                    if (savedTile != -1) {
                                        code = savedTile;
                                    } else {
                                        code = MathUtil.randomRange(104, 110);
                                    }
                                    powerupSpots++;
                                    break;
                                case 19:
                                    code = 110;
                                    break;
                                case 20:
                                    code = 100;
                                    break;
                                case 21:
                                    code = 101;
                                    break;
                                case 22:
                                    // Sprites 22 and 23 place codes 57 and 58 only on the first
                                    // level.
                                    if (level == 0) {
                                        code = 57;
                                    } else {
                                        code = 56;
                                    }
                                    break;
                                case 23:
                                    if (level == 0) {
                                        code = 58;
                                    } else {
                                        code = 56;
                                    }
                                    break;
                            }
                            break;
                        }
                        if (isSquadMode()) {
                            if (isStageStart()) {
                                switch (sprite) {
                                    case 1:
                                        code = 61;
                                        break;
                                    case 2:
                                        code = 62;
                                        break;
                                    case 3:
                                        code = 63;
                                        break;
                                    case 4:
                                        code = 64;
                                        break;
                                    case 5:
                                        code = 65;
                                        break;
                                    case 6:
                                        code = 66;
                                        break;
                                    case 7:
                                        code = 67;
                                        break;
                                    case 8:
                                        code = 68;
                                        break;
                                    case 9:
                                        code = 69;
                                        break;
                                }
                                break;
                            }
                            if (isStageRun() || isStageEnd()) {
                                switch (sprite) {
                                    case 1:
                                        code = 70;
                                        break;
                                    case 2:
                                        code = 71;
                                        break;
                                    case 3:
                                        code = 72;
                                        break;
                                    case 4:
                                        code = 75;
                                        break;
                                    case 5:
                                        code = 76;
                                        break;
                                    case 6:
                                        code = 77;
                                        break;
                                    case 7:
                                        code = 78;
                                        break;
                                    case 8:
                                        code = 81;
                                        break;
                                    case 9:
                                        code = 123;
                                        break;
                                    case 10:
                                        code = 124;
                                        break;
                                    case 11:
                                        code = 125;
                                        break;
                                    case 12:
                                        code = 126;
                                        break;
                                    case 13:
                                        code = 83;
                                        break;
                                    case 14:
                                        code = 7;
                                        break;
                                    case 15:
                                        code = 74;
                                        break;
                                    case 16:
                                        code = 82;
                                        break;
                                    case 17:
                                        code = 79;
                                        break;
                                }
                            }
                            break;
                        }
                        if (isArenaMode()) {
                            switch (sprite) {
                                case 1:
                                    code = 91;
                                    break;
                                case 2:
                                    code = 92;
                                    break;
                                case 3:
                                    code = 93;
                                    break;
                            }
                        }
                        break;
                }

                // Inside the current group's rectangle no enemy is spawned and generators are
                // dropped.
                if (isStageStart()) {
                    if (tx >= portalGroups[currentGroup][3] && tx < portalGroups[currentGroup][3]
                            + portalGroups[currentGroup][5]
                            && ty >= portalGroups[currentGroup][4]
                            && ty < portalGroups[currentGroup][4]
                                    + portalGroups[currentGroup][6]) {
                        unitType = -1;
                        if (isGenerator(code)) {
                            code = 0;
                        }
                    }
                }

                if (unitType != -1) {
                    int slot = GameLogic.allocateEnemy();
                    if (slot != -1) {
                        // Boss slot: unit 8 on the final stage, unit 7 on any stage-end map.
                        if ((isFinalStage() && unitType == 8) || (isStageEnd() && unitType == 7)) {
                            GameLogic.setBossSlot(slot);
                        }

                        GameLogic.spawnEnemy(slot, unitType, unitArg, tx, ty, tx);
                    }
                }

                setCellType(tx, ty, type);
                setWallHits(tx, ty, bits);
                setCellCode(tx, ty, code);
                setCellArg(tx, ty, arg);

                // setCellCode gave the door its closed flags; a door meant to start open has them
                // cleared afterwards.
                if (isDoor(code) && clearAfter) {
                    setCellHighBits(tx, ty, 0);
                }
            }
        }

        // Border cells become plain wall type 0 with no object; the pass below gives them their
        // wall shape.
        if (addWallX) {
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < 1; x++) {
                    setCellType(x, y, 0);
                    setCellCode(x, y, 0);
                    setCellType(mapWidth - x - 1, y, 0);
                    setCellCode(mapWidth - x - 1, y, 0);
                }
            }
        }

        if (addWallY) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < 1; y++) {
                    setCellType(x, y, 0);
                    setCellCode(x, y, 0);
                    setCellType(x, mapHeight - y - 1, 0);
                    setCellCode(x, mapHeight - y - 1, 0);
                }
            }
        }

        // only one randomly chosen powerup spot keeps its powerup
        int keptPowerupSpot = MathUtil.randomBelow(powerupSpots);

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int code;
                // Second pass in row order: walls get their shape, rivers their gate type, empty
                // cells become floor, and door and force-field pieces their shape. Later cells see
                // earlier ones already rewritten, and the rewritten codes stay in the same
                // families, so neighbour tests still match.
                if (isSolid(code = getCell(x, y))) {
                    updateWallTile(x, y);
                } else if (isRiver(code)) {
                    boolean corner = isRiverCorner(code);

                    // Non-arcade rivers only: a side counts as a gate when the three cells that
                    // way are all river. A cell with river three deep in the previous and next
                    // rows gets 37 + 3 = 40; a corner type with that mask becomes 53, and with
                    // mask 12 becomes 54.
                    if (isInGame()) {
                        boolean northGate = true;
                        boolean southGate = true;
                        boolean westGate = true;
                        boolean eastGate = true;

                        int ny = y;
                        int sy = y;
                        int wx = x;
                        int ex = x;

                        for (int c = 0; c < 3; c++) {
                            ny = prevY(ny);
                            sy = nextY(sy);
                            wx = prevX(wx);
                            ex = nextX(ex);

                            northGate &= isRiver(getCell(x, ny));
                            southGate &= isRiver(getCell(x, sy));
                            westGate &= isRiver(getCell(wx, y));
                            eastGate &= isRiver(getCell(ex, y));
                        }

                        int wallType = 37 + ((northGate ? 1 : 0) | (southGate ? 2 : 0) | (westGate ? 4 : 0)
                                | (eastGate ? 8 : 0));

                        if (corner) {
                            if (wallType == 37 + 3) {
                                wallType = 37 + 16;
                            } else if (wallType == 37 + 12) {
                                wallType = 37 + 17;
                            }
                        }

                        setCellType(x, y, wallType);
                        updateWallCorners(x, y);
                    }
                } else if (code == 254) {
                    makeFloor(x, y);

                    if (isArcadeMode()) {
                        setCellData(x, y, MathUtil.randomBelow(7));
                    }
                } else if (code == 255) {
                    setCellExtra2(x, y, 6);
                }
                switch (getCellCode(x, y)) {
                    // Force-field pieces read their four neighbours: both rows gives 7, both
                    // columns 8, and the corner pairs 9 to 12; any other layout, such as a lone
                    // piece, is removed with code 0. All get hit argument 4.
                    case 7: {
                        boolean up = isForceField(getCellCode(x, prevY(y)));
                        boolean down = isForceField(getCellCode(x, nextY(y)));
                        boolean left = isForceField(getCellCode(prevX(x), y));
                        boolean right = isForceField(getCellCode(nextX(x), y));

                        code = 0;
                        if (up) {
                            if (down) {
                                code = 7;
                            } else if (left) {
                                code = 12;
                            } else if (right) {
                                code = 11;
                            }
                        } else if (down) {
                            if (left) {
                                code = 10;
                            } else if (right) {
                                code = 9;
                            }
                        } else if (left && right) {
                            code = 8;
                        }

                        setCellCode(x, y, code);
                        setCellArg(x, y, 4);
                        break;
                    }
                    case 25: {
                        // In non-arcade rules the open state read here is restored after
                        // setCellCode, which would otherwise close the door.
                        boolean free = isCellFree(x, y);

                        if (isInGame()) {
                            // run counts this cell plus door cells up to two rows each way, and
                            // more than 2 makes a wide door; door cells in the previous and next
                            // row give a run of 3. Wide doors use 49 to 54 and narrow ones 43 to
                            // 48, by which sides hold doors.
                            int run = 1;

                            int ny = y;
                            int sy = y;

                            for (int c = 0; c < 2; c++) {
                                ny = prevY(ny);
                                sy = nextY(sy);

                                if (isDoor(getCellCode(x, ny))) {
                                    run++;
                                }
                                if (isDoor(getCellCode(x, sy))) {
                                    run++;
                                }
                            }

                            boolean wide = run > 2;

                            boolean northGate = isDoor(getCellCode(x, prevY(y)));
                            boolean southGate = isDoor(getCellCode(x, nextY(y)));
                            boolean westGate = isDoor(getCellCode(prevX(x), y));
                            boolean eastGate = isDoor(getCellCode(nextX(x), y));

                            if (wide) {
                                if (northGate) {
                                    if (southGate) {
                                        if (eastGate) {
                                            code = 51;
                                        } else {
                                            code = 52;
                                        }
                                    } else if (eastGate) {
                                        code = 53;
                                    } else {
                                        code = 54;
                                    }
                                } else if (eastGate) {
                                    code = 49;
                                } else {
                                    code = 50;
                                }
                            } else if (westGate) {
                                if (eastGate) {
                                    if (northGate) {
                                        code = 47;
                                    } else {
                                        code = 44;
                                    }
                                } else if (northGate) {
                                    code = 48;
                                } else {
                                    code = 45;
                                }
                            } else if (northGate) {
                                code = 46;
                            } else {
                                code = 43;
                            }

                            setCellCode(x, y, code);

                            if (free) {
                                setCellHighBits(x, y, 0);
                            }
                            break;
                        }

                        // Arcade doors use 25 plus a mask (previous row 1, next row 2, previous
                        // column 4, next column 8); a door with no door neighbours becomes 41
                        // under a solid cell and 42 otherwise.
                        code = 25 + ((isDoor(getCellCode(x, prevY(y))) ? 1 : 0)
                                | (isDoor(getCellCode(x, nextY(y))) ? 2 : 0)
                                | (isDoor(getCellCode(prevX(x), y)) ? 4 : 0)
                                | (isDoor(getCellCode(nextX(x), y)) ? 8 : 0));

                        if (code == 25) {
                            if (isSolid(getCell(x, prevY(y)))) {
                                code = 41;
                            } else {
                                code = 42;
                            }
                        }

                        setCellCode(x, y, code);
                        break;
                    }
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                        // keptPowerupSpot counts down on each cell holding 104 to 109 in row
                        // order, and every such cell except the one met at zero is cleared.
                        if (keptPowerupSpot-- != 0) {
                            clearCell(x, y);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Non-arcade finishing pass over floors, rivers, blocks, portals and code 72.
        if (isInGame()) {
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    int code = getCell(x, y);

                    if (isFloor(code)) {
                        // Floors get a repeating 3 by 3 data pattern: cell (4, 5) gets 5 % 3 * 3 +
                        // 4 % 3 = 7.
                        setCellData(x, y, y % 3 * 3 + x % 3);
                    } else if (isRiver(code) && getCellData(x, y) == 0) {
                        // A river cell with data 0 starts a 3 by 3 patch: its type is adjusted
                        // near map edges, may switch at random from 40 to 55 or 49 to 56, and is
                        // stamped on the patch's river cells with data 0 to 8. Cells given data 1
                        // to 8 are skipped when the scan reaches them.
                        int type2 = code;

                        // Within the first three columns 45 becomes 49 and 37 becomes 41; the
                        // other three edges follow the same pattern with their own bits.
                        if (x < 3) {
                            if (code == 37 + 8) {
                                type2 = 37 + 12;
                            } else if (code == 37) {
                                type2 = 37 + 4;
                            }
                        }
                        if (x > mapWidth - 3 - 1) {
                            if (code == 37 + 4) {
                                type2 = 37 + 12;
                            } else if (code == 37) {
                                type2 = 37 + 8;
                            }
                        }
                        if (y < 3) {
                            if (code == 37 + 2) {
                                type2 = 37 + 3;
                            } else if (code == 37) {
                                type2 = 37 + 1;
                            }
                        }
                        if (y > mapHeight - 3 - 1) {
                            if (code == 37 + 1) {
                                type2 = 37 + 3;
                            } else if (code == 37) {
                                type2 = 37 + 2;
                            }
                        }
                        if (MathUtil.randomBelow(2) == 0) {
                            if (type2 == 37 + 3) {
                                type2 = 37 + 18;
                            } else if (type2 == 37 + 12) {
                                type2 = 37 + 19;
                            }
                        }

                        // setCellType runs before setCellData because it clears the data nibble.
                        for (int r = 0; r < 3; r++) {
                            for (int c = 0; c < 3; c++) {
                                if (isRiver(getCell(x + c, y + r))) {
                                    setCellType(x + c, y + r, type2);
                                    setCellData(x + c, y + r, r * 3 + c);
                                }
                            }
                        }
                    }

                    int curCode = getCellCode(x, y);
                    int curArg = getCellArg(x, y);
                    // An unassigned block (argument 0) is the first-scanned cell of its 2 by 2
                    // group; it and its neighbours in the next column and row become 83 to 86 with
                    // hit value 4, the layout setBlockHits walks.
                    if (isBlock(curCode) && curArg == 0) {
                        if (isBlock(getCellCode(x, y))) {
                            setCellCode(x, y, 83);
                            setCellArg(x, y, 4);
                        }

                        if (isBlock(getCellCode(x + 1, y))) {
                            setCellCode(x + 1, y, 84);
                            setCellArg(x + 1, y, 4);
                        }

                        if (isBlock(getCellCode(x, y + 1))) {
                            setCellCode(x, y + 1, 85);
                            setCellArg(x, y + 1, 4);
                        }

                        if (isBlock(getCellCode(x + 1, y + 1))) {
                            setCellCode(x + 1, y + 1, 86);
                            setCellArg(x + 1, y + 1, 4);
                        }
                    } else if (isPortalCode(curCode) && curArg == 0) {
                        // An unassigned portal starts a 4 by 4 scan that gives each portal cell
                        // there subtype (row + column) & 3 and keeps its link bits; the cell two
                        // columns right and one row down gets 3.
                        for (int i = 0; i < 4; i++) {
                            for (int j = 0; j < 4; j++) {
                                if (!isPortalCode(getCellCode(x + j, y + i))) {
                                    continue;
                                }

                                int mx = x + j;
                                int mj = j + i;
                                int my = y + i;
                                setCellArg(mx, my, (mj & 0x3) | ((getCellArg(mx, my) >> 2) << 2));
                            }
                        }
                    } else if (curCode == 72 && hiddenCount++ == 1) {
                        // Only the second code 72 met in row order becomes 73; hiddenCount counts
                        // them all.
                        setCellCode(x, y, 73);
                    }
                }
            }
        }

        // Stage start: each portal cell is linked to its id, and a group whose portals are all
        // found has its door opened. The final stage starts with its zone doors opened, without a
        // sound.
        if (isStageStart()) {
            for (int e = 0; e < portalGroupCount; e++) {
                boolean done = true;

                for (int i = 0; i < portalGroups[e][0]; i++) {
                    int ex = portalGroups[e][7 + i * 3];
                    int ey2 = portalGroups[e][7 + i * 3 + 1];
                    int id = portalGroups[e][7 + i * 3 + 2];
                    done &= treasureFound[id];
                    linkPortal(ex, ey2, id);
                }

                if (done) {
                    openDoor(portalGroups[e][1], portalGroups[e][2]);
                }
            }
        } else if (isFinalStage()) {
            openAllDoors(false);
        }
    }

    /**
     * Flood-fills the link id over a connected portal, with the same recursion shape as openDoor;
     * cells already linked to id stop it. Portals already found lose the closed bit and gain the
     * obstacle bit.
     */
    private static void linkPortal(int x, int y, int id) {
        while (isPortalCode(getCellCode(x, y)) && getCellLink(x, y) != id) {
            setCellArg(x, y, (id + 1 << 2) | (getCellArg(x, y) & 0x3));

            if (treasureFound[id]) {
                setCellHighBits(x, y, (getCellHighBits(x, y) & ~(1 << 26)) | (1 << 31));
            }

            linkPortal(x, prevY(y), id);
            linkPortal(x, nextY(y), id);
            linkPortal(prevX(x), y, id);

            x = nextX(x);
        }
    }

    public static int getMessageCode() {
        return messageCode;
    }

    public static int getMessageArg() {
        return messageArg;
    }

    public static int getMessageValue() {
        return messageValue;
    }

    /**
     * Tutorial start: a squad start switched to phase 2 and the stage-run sub-mode, with its own
     * 25 message flags.
     */
    public static void startTutorial() {
        createSquad();
        bonusTimer = 0;
        phase = 2;
        subState = 1;
        visited = new boolean[25];
    }

    public static void showMessage(int index) {
        showMessageOnce(index, 0);
    }

    /**
     * Posts message 157 carrying code, once per game and only in hard arcade games; arg is kept in
     * messageValue.
     */
    public static void showMessageOnce(int code, int arg) {
        if (!isArcadeMode() || !isHardMode || visited[code]) {
            return;
        }

        visited[code] = true;
        messageValue = arg;
        postMessage(157, code);
    }

    /**
     * Stores the message and switches the engine to state 11.
     */
    private static void postMessage(int code, int arg) {
        messageCode = code;
        messageArg = arg;

        GameEngine.setState(11);
    }

    public static boolean hasSavedGame() {
        return ByteReader.hasSave(1);
    }

    /**
     * Arcade record 1 layout: level byte, score int, continues, keys, bombs and savedTile bytes,
     * unit 0's type, health and powerups as ints, the hard-mode byte, then the 27 visited flags in
     * 4 bytes, 26 bytes in all of a 100-byte buffer.
     */
    private static void saveGame() {
        byte[] data = new byte[100];
        int pos = 0;

        data[pos++] = (byte) level;
        ByteReader.writeInt(data, pos, score);
        pos += Integer.SIZE / Byte.SIZE;

        data[pos++] = (byte) continues;
        data[pos++] = (byte) keyCount;
        data[pos++] = (byte) bombCount;
        data[pos++] = (byte) savedTile;

        ByteReader.writeInt(data, pos, GameLogic.getUnitType(0));
        pos += Integer.SIZE / Byte.SIZE;

        ByteReader.writeInt(data, pos, GameLogic.getUnitHealth(0));
        pos += Integer.SIZE / Byte.SIZE;

        ByteReader.writeInt(data, pos, GameLogic.getUnitPowerups(0));
        pos += Integer.SIZE / Byte.SIZE;

        data[pos++] = (byte) (isHardMode ? 1 : 0);

        // pack the 27 visited flags into bytes
        for (int i = 0; i < 27;) {
            int packed = 0;
            for (int j = 0; j < 8; j++) {
                if (visited[i++]) {
                    packed |= (1 << j);
                }
                // i is advanced inside the inner loop, so each byte takes 8 flags, least
                // significant bit first, and the last byte holds flags 24 to 26 in its low 3 bits.
                if (i >= 27) {
                    break;
                }
            }
            data[pos++] = (byte) packed;
        }

        CharCodec.writeRecord(1, data);
    }

    public static void clearSaveSlot() {
        CharCodec.clear(1);
    }

    /**
     * Reads record 1 back in the order saveGame wrote it. phase is set to arcade even when no
     * record exists, and an exception while parsing returns false with the fields read so far
     * kept.
     */
    public static boolean loadGame() {
        welcomePending = true;
        boolean ok = false;
        byte[] data;
        int pos = 0;
        phase = 0;
        try {
            if ((data = CharCodec.readRecord(1)) == null) {
                return false;
            }
            level = data[pos++] & 0xFF;
            score = ByteReader.readInt(data, pos);
            LevelView.requestPanelRedraw();
            pos += Integer.SIZE / Byte.SIZE;
            continues = data[pos++] & 0xFF;
            keyCount = data[pos++] & 0xFF;
            LevelView.requestPanelRedraw();
            bombCount = data[pos++] & 0xFF;
            LevelView.requestPanelRedraw();
            // savedTile is read signed so a stored -1 comes back as -1; the other counters are
            // read unsigned.
            savedTile = data[pos++];
            int[][] units = new int[4][];
            units[0] = GameLogic.createUnit(ByteReader.readInt(data, pos));
            GameLogic.setUnits(units);
            pos += Integer.SIZE / Byte.SIZE;

            GameLogic.setUnitHealth(0, ByteReader.readInt(data, pos));
            pos += Integer.SIZE / Byte.SIZE;

            GameLogic.addUnitPowerup(0, ByteReader.readInt(data, pos));
            pos += Integer.SIZE / Byte.SIZE;

            isHardMode = (data[pos++] & 1) != 0;

            visited = new boolean[27];
            for (int i = 0; i < 27;) {
                int packed = data[pos++];
                for (int j = 0; j < 8; j++) {
                    visited[i++] = (packed & (1 << j)) != 0;
                    if (i >= 27) {
                        break;
                    }
                }
            }

            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    public static boolean hasSavedProgress() {
        return ByteReader.hasSave(2);
    }

    /**
     * Squad record 2 layout: subState, stage, selectedSlot, level and bombs as bytes, then a type
     * byte and health int for each of four units, filling bytes 0 to 24; byte 25 holds the
     * treasure flag count, 0 when there are none, and the flags follow from byte 26.
     */
    private static void saveProgress() {
        byte[] data = new byte[100];
        int pos = 0;

        data[pos++] = (byte) subState;
        data[pos++] = (byte) stage;
        data[pos++] = (byte) selectedSlot;
        data[pos++] = (byte) level;
        data[pos++] = (byte) bombCount;

        for (int i = 0; i < 4; i++) {
            data[pos++] = (byte) GameLogic.getUnitType(i);

            ByteReader.writeInt(data, pos, GameLogic.getUnitHealth(i));
            pos += Integer.SIZE / Byte.SIZE;
        }

        int total = 0;
        for (int e = 0; e < portalGroupCount; e++) {
            total += portalGroups[e][0];
        }

        if (treasureFound != null) {
            total = treasureFound.length;
            pos++;
            data[25] = (byte) total;

            for (int i = 0; i < total; i++) {
                if (treasureFound[i]) {
                    data[pos++] = 1;
                } else {
                    data[pos++] = 0;
                }
            }
        } else {
            data[25] = 0;
        }

        CharCodec.writeRecord(2, data);
    }

    public static void clearProgress() {
        CharCodec.clear(2);
        treasureFound = null;
        portalGroups = null;
    }

    /**
     * Reads record 2 back in saveProgress's order and rebuilds four units; an exception is printed
     * and returns false.
     */
    public static boolean loadProgress() {
        welcomePending = true;
        boolean ok = false;
        byte[] data;
        int pos = 0;
        phase = 1;
        try {
            if ((data = CharCodec.readRecord(2)) == null) {
                return false;
            }

            subState = data[pos++] & 0xFF;
            stage = data[pos++] & 0xFF;
            // 255 is how saveProgress's byte cast stores -1.
            selectedSlot = data[pos++] & 0xFF;
            if (selectedSlot == 255) {
                selectedSlot = -1;
            }
            level = data[pos++] & 0xFF;
            bombCount = data[pos++] & 0xFF;
            LevelView.requestPanelRedraw();

            int[][] units = new int[4][];
            for (int i = 0; i < 4; i++) {
                units[i] = GameLogic.createUnit(data[pos++] & 0xFF);

                GameLogic.setEntityHealth(units[i], ByteReader.readInt(data, pos));
                pos += Integer.SIZE / Byte.SIZE;
            }
            GameLogic.setUnits(units);

            pos++;

            byte count;
            // The count is read signed from byte 25, where saveProgress put it.
            if ((count = data[25]) == 0) {
                treasureFound = null;
            } else {
                treasureFound = new boolean[count];
                for (int i = 0; i < count; i++) {
                    treasureFound[i] = data[pos++] != 0;
                }
            }

            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Sound 15 is preferred outside arcade whenever it is loaded; in arcade it plays only when
     * sound 6 is not loaded. Otherwise sound 6 plays.
     */
    private static void playMusic() {
        if (GameEngine.isSoundLoaded(15) && (isSquadMode() || isArenaMode() || !GameEngine.isSoundLoaded(6))) {
            GameEngine.playSound(15);
        } else {
            GameEngine.playSound(6);
        }
    }

    public static boolean isInvulnerable() {
        return invulnerable;
    }

    /**
     * Feeds one value to all seven combo rows. A row whose next entry matches advances; a row that
     * does not match restarts at position 0 without testing the value against its first entry. A
     * row that completes resets and runs its action.
     */
    public static void checkCombo(int value) {
        for (int i = 0; i < 7; i++) {
            if (comboTable[i][comboProgress[i]] == value) {
                comboProgress[i]++;

                if (comboProgress[i] == comboTable[i].length) {
                    comboProgress[i] = 0;

                    switch (i) {
                        // Row 0 skips ahead by mode: arcade level end (4), tutorial step (10),
                        // squad states 6, 8, 9 or 11 by sub-mode and stage, arena round win (12).
                        case 0:
                            if (isArcadeMode()) {
                                requestState(4);
                                break;
                            } else if (isSquadMode()) {
                                if (isTutorial()) {
                                    requestState(10);
                                    break;
                                } else if (isStageStart()) {
                                    requestState(6);
                                    break;
                                } else if (isStageRun()) {
                                    requestState(8);
                                    break;
                                } else if (isStageEnd()) {
                                    if (stage == 5) {
                                        requestState(11);
                                        break;
                                    }
                                    requestState(9);
                                    break;
                                } else {
                                    break;
                                }
                            } else if (isArenaMode()) {
                                requestState(12);
                                break;
                            } else {
                                break;
                            }
                        case 1:
                            addScore(50000);
                            break;
                        case 2:
                            // Row 2 adds 5 bombs, 5 keys and powerup 63 to unit 0.
                            bombCount += 5;
                            LevelView.requestPanelRedraw();
                            keyCount += 5;
                            LevelView.requestPanelRedraw();
                            GameLogic.addUnitPowerup(0, 63);
                            break;
                        case 3:
                            openAllDoors(true);
                            break;
                        case 4:
                            invulnerable = !invulnerable;
                            break;
                        case 5:
                            if (isArcadeMode()) {
                                // Row 5 adds the six powerup bits 1 to 32 in arcade, or a
                                // 1200-tick freeze on stage-run maps.
                                for (int j = 0; j < 6; j++) {
                                    GameLogic.addUnitPowerup(0, 1 << j);
                                }
                                break;
                            } else if (isSquadMode()) {
                                if (isStageRun() && !isStageEnd()) {
                                    freezeTimer = 1200;
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        case 6:
                            // Row 6 sets stage 3 and requests state 9, which moves on to stage 5
                            // with subState 2, the final stage.
                            if (isSquadMode()) {
                                stage = 3;
                                requestState(9);
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                comboProgress[i] = 0;
            }
        }
    }
}
