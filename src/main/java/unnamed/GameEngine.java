/*
 * Runs the game as a set of numbered states kept in static fields. On each call, update does one
 * of the following for the current state: advances a loading state by one step, runs a menu
 * script, steps the logo sequence, updates the level, or drives the more-games screen. render then
 * draws the view for the same state and sleeps 50 ms. Key callbacks collect raw bits into held,
 * pressed and released masks, which update reads and clears on every call. Sounds are tracked as
 * one current id plus its play time, and the engine is the SoundSource the player reads sound
 * bytes from. initialize must run before the first update, because it builds the math tables, the
 * sound arrays and the first loading state.
 */
package unnamed;

public final class GameEngine implements SoundSource, GameLoop {
    /**
     * Current state number. update, render and mapKeys all branch on it, and in this file only
     * setState changes it.
     */
    private static int state = 0;
    private static Sprite logo = null;
    /**
     * Set to -1 on entering state 2. Each advance loads /logoN.png for N from 0 to 3, and reaching
     * 4 moves on to state 3.
     */
    private static int logoIndex = 0;
    /**
     * Low 32 bits of the update time at which the current logo was first shown.
     */
    private static int logoTime = 0;
    /**
     * Passed through to MenuScreen.loadStep. It is 2 for state 0, 1 for states 3, 12 and 13, and 3
     * for states 5 and 9.
     */
    private static int loadType = 0;
    /**
     * Step counter of a loading state. setState sets it to -2 and each update adds one. Step 0
     * releases assets, steps 0 to loadFrameCount-1 load, and step loadFrameCount+2 switches to
     * nextState. For state 0 with 35 steps, the switch happens at step 37, on the thirty-ninth
     * update.
     */
    private static int loadFrame = 0;
    private static int loadFrameCount = 0;
    private static int nextState = 0;
    /**
     * Message id handed to each load step. -1 means none, and it is reset to -1 when loading
     * finishes.
     */
    private static int loadMessage = -1;
    /**
     * While this is nonzero, each loading update sets loadFrame to -1. The next update then
     * reaches step 0 again, re-releases assets, clears this flag and restarts loading from the
     * first step.
     */
    public static int retryLoading = 0;
    private static boolean moreGamesAvailable = false;
    /**
     * Time of the previous update; the difference feeds Level.update and soundTime.
     */
    private static long lastTime = 0L;
    private static int heldKeys = 0;
    /**
     * Bits pressed since the last update. A key pressed and released between two updates is set
     * both here and in released.
     */
    private static int pressed = 0;
    private static int released = 0;
    /**
     * Probe order for sound files; soundFormat stores the index of the first extension that
     * exists.
     */
    private static final String[] EXTENSIONS = new String[]{".mid", ".wav", ".qcp"};
    /**
     * The array index is the sound id used by playSound, loadData and the priority table. In state
     * 0, sound i is probed at loading step 17+i, so the 18 names fill steps 17 to 34 of the 35.
     */
    private static String[] SOUND_NAMES = new String[]{"elf", "valkyrie", "warrior", "wizard", "welcome", "shoot", "theme", "door", "haha", "needfood", "abouttodie", "someoneshotfood", "dontshootfood", "bravery", "pickup", "qtheme", "dmg1", "dmg2"};
    // Priority and minimum play soundTime for each sound, in pairs.
    private static final int[] SOUND_PRIORITIES = new int[]{2, 550, 2, 980, 2, 670, 2, 670, 9, 760, 0, 230, 5, 33500, 4, 150, 8, 480, 6, 1550, 6, 1280, 3, 1780, 3, 1950, 3, 2200, 4, 1400, 5, 26500, 1, 1000, 1, 1000};
    /**
     * Stays null if creating the SoundPlayer fails in initialize; stopSound checks for that.
     */
    private static SoundPlayer player;
    /**
     * Set per sound by loadData once its bytes are read; playSound skips any sound not yet loaded.
     */
    private static boolean[] soundLoaded;
    /**
     * Per sound, an index into EXTENSIONS, left at 0 when no file is found.
     */
    private static int[] soundFormat;
    /**
     * Id of the last started sound, or -1 when none has started or after stopSound.
     */
    private static int currentSound = -1;
    /**
     * Milliseconds since the current sound started, summed from update intervals and compared with
     * the minimum time in SOUND_PRIORITIES.
     */
    private static long soundTime = 0L;
    private static boolean vibrateOn = true;
    private static MoreGamesScreen moreGames;
    /**
     * Music id (6 or 15) to restart after resume, or -1 when there is none.
     */
    private static int pausedMusic = -1;
    /**
     * Counted down on every update. With 10 set by resume, the check sees 10 down to 0 and
     * restarts the music on the eleventh update.
     */
    private static int resumeDelay = 0;

    public GameEngine(GameCanvas canvas) {
        // Fixes the text layout size at 176 by 220, the same area render clears.
        CharCodec.setScreenSize(176, 220);
    }

    public final void initialize() {
        try {
            ResourceLoader loader;
            int count;
            // The resource size in bytes divided by 4 gives the number of ints read, and tableSize
            // is half that. For example, 64 bytes give 16 values and a tableSize of 8. Any failure
            // is ignored and leaves tableValues unset or partly filled.
            ByteReader.tableSize = (count = (loader = new ResourceLoader(0)).size() >> 2) >> 1;
            ByteReader.tableValues = new int[count];

            for (int index = 0; index < count; ++index) {
                ByteReader.tableValues[index] = loader.readInt();
            }
        } catch (Exception e) {
            ;
        }

        byte[] sinData;
        int[] sinTable;
        if ((sinData = ByteReader.readResource("/sintab.bin")) == null) {
            sinTable = null;
        } else {
            // A quarter wave of 16-bit big-endian values, mirrored at the peak; the second half-turn is negated.
            int[] table = new int[512];
            int index = 0;

            // The first pass yields the positive half-turn as entries 0 to 255, and the second
            // repeats it negated as 256 to 511. Together they match the 512-unit circle of
            // MathUtil.sin.
            for (int half = 0; half < 2; ++half) {
                int step = 2;
                int entry = 0;
                int offset = 0;

                while (entry < 256) {
                    int value;
                    // Entry 128 is the peak, 65536 (1.0 with 16 fraction bits), and takes no data.
                    // The step then turns negative so later entries read the quarter backwards:
                    // entries 0 to 127 read offsets 0 to 254, and entry 129 reads offset 254
                    // again, so entry 128+k equals entry 128-k.
                    if (entry == 128) {
                        value = 65536;
                        step = -step;
                    } else {
                        value = 0;

                        for (int b = 0; b < 2; ++b) {
                            // Byte 0 is shifted by 8 and byte 1 by 0, which makes a big-endian
                            // 16-bit value.
                            value |= (sinData[offset + b] & 0xff) << (2 - b - 1 << 3);
                        }
                    }

                    if (half == 1) {
                        value = -value;
                    }

                    table[index++] = value;
                    ++entry;
                    offset += step;
                }
            }

            sinTable = table;
        }

        MathUtil.sinTable = sinTable;
        byte[] atanData;
        byte[] atanTable;
        if ((atanData = ByteReader.readResource("/atan.bin")) == null) {
            atanTable = null;
        } else {
            // Eight 64-entry segments, each built from a start value and a step added where the bit mask at offset 16 is set.
            byte[] table = new byte[520];
            // These 8 bytes hold the angles for equal absolute x and y, one per sign case, and
            // MathUtil.atan2 reads them there.
            System.arraycopy(atanData, 24, table, 512, 8);
            int pair = 0;
            int out = 0;

            while (pair < 16) {
                // Bytes 0 to 15 hold eight start and step pairs, one per segment.
                byte start = atanData[pair];
                byte delta = atanData[pair + 1];
                int value = start;
                // The mask restarts at byte 16 for every segment, so all eight share the same
                // 64-bit pattern, read from bit 7 of each byte downwards.
                int maskIndex = 16;
                int bit = 7;

                for (int k = 0; k < 64; ++k) {
                    table[k + out] = (byte) value;
                    if ((atanData[maskIndex] & 1 << bit) != 0) {
                        value += delta;
                    }

                    if (--bit < 0) {
                        bit = 7;
                        ++maskIndex;
                    }
                }

                pair += 2;
                out += 64;
            }

            atanTable = table;
        }

        MathUtil.atanTable = atanTable;
        // The true flag makes sqrt compute each entry by iteration instead of reading the table
        // that is still being filled.
        MathUtil.sqrtTable = new byte[MathUtil.SQRT_TABLE_SIZE];

        int n;
        for (n = 0; n < MathUtil.SQRT_TABLE_SIZE; ++n) {
            MathUtil.sqrtTable[n] = (byte) MathUtil.sqrt(n, true);
        }

        // A fixed seed is advanced by the low 16 bits of the clock, up to 65535 draws, so each run
        // starts at a different point of the sequence.
        MathUtil.seed = -739132197L;

        for (n = (int) System.currentTimeMillis() & 0xffff; n > 0; --n) {
            MathUtil.nextRandom();
        }

        MenuScreen.initialize();
        Level.resetCombos();
        GameLogic.loadStats();
        LevelView.loadFloorData();
        // Enters the first loading state: 35 steps, then state 1.
        setState(0);

        // These arrays are sized before update starts loading, because findSoundFormat and
        // loadData write into them.
        soundLoaded = new boolean[SOUND_NAMES.length];
        soundFormat = new int[SOUND_NAMES.length];

        // Registers this engine as the byte source for sounds. A failure is ignored and leaves
        // player null.
        try {
            (player = SoundPlayer.getInstance()).setSource(this);
            player.setVolume(80);
        } catch (Exception e) {
            ;
        }

    }

    public final void update(long now) {
        int elapsed = (int) (now - lastTime);
        // A key both pressed and released since the last update counts as a tap. So keys also
        // includes a key that went down and up between updates, even though heldKeys no longer has
        // it.
        int tapped = pressed & released;
        int keys = mapKeys(heldKeys | tapped);
        int newKeys = mapKeys(pressed);
        // Cleared here so each press shows up in newKeys for one update only.
        released = 0;
        pressed = 0;
        // resumeDelay keeps counting below zero. Music restarts only on the update where it passes
        // 0 while a track is remembered.
        if (resumeDelay-- == 0 && pausedMusic != -1) {
            playSound(pausedMusic);
            pausedMusic = -1;
        }

        switch (state) {
            case 0:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
                // The first update after setState takes loadFrame from -2 to -1 and the second to
                // 0. At 0, the menu, level and logic assets and the more-games screen are
                // released.
                if (++loadFrame == 0) {
                    switch (state) {
                        case 0:
                        case 3:
                        case 5:
                        case 9:
                        case 12:
                        case 13:
                            MenuScreen.unloadAll();
                            LevelView.releaseSprites();
                            Level.releaseMap();
                            GameLogic.release();
                            moreGames = null;
                    }

                    retryLoading = 0;
                }

                if (retryLoading != 0) {
                    loadFrame = -1;
                } else {
                    if (loadFrame == loadFrameCount + 2) {
                        loadMessage = -1;
                        setState(nextState);
                        break;
                    }

                    if (loadFrame >= 0 && loadFrame < loadFrameCount) {
                        switch (state) {
                            case 0:
                                MenuScreen.loadStep(loadType, loadFrame, loadMessage);
                                // Steps below 17 give a negative index, which findSoundFormat
                                // ignores.
                                findSoundFormat(loadFrame - 17);
                                break;
                            case 3:
                            case 12:
                            case 13:
                                MenuScreen.loadStep(loadType, loadFrame, loadMessage);
                                break;
                            case 5:
                            case 9:
                                // Level-loading states also load stage, logic and view data for
                                // the same step.
                                MenuScreen.loadStep(loadType, loadFrame, loadMessage);
                                Level.loadStage(loadFrame);
                                GameLogic.init(loadFrame);
                                LevelView.loadLevelAssets(loadFrame);
                        }
                    }
                }
                break;
            case 1:
            case 4:
            case 7:
            case 10:
                // Menu states get only newly pressed keys, and the next update starts with no keys
                // held.
                MenuScreen.runScript(newKeys);
                resetKeys();
                break;
            case 2:
                int next = -1;
                // Only the low 32 bits of the time are compared, matching how logoTime is stored.
                int sinceLogo = (int) now - logoTime;
                // On the first update in state 2, logoIndex is -1. Menu assets are unloaded, and
                // the branch below advances to logo 0 at once.
                if (logoIndex < 0) {
                    MenuScreen.unloadAll();
                }

                if (logoIndex == 3) {
                    try {
                        // Blocks the update thread for two seconds on each update while the last
                        // logo is shown.
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                        ;
                    }
                }

                // Each logo stays until more than 2000 ms have passed since it was shown.
                if (sinceLogo <= 2000 && logoIndex >= 0) {
                    if (logoIndex > 0) {
                        ;
                    }
                } else {
                    ++logoIndex;
                    logo = null;
                    // After /logo3.png, the fourth advance ends the sequence and starts the state
                    // 3 loading.
                    if (logoIndex >= 4) {
                        next = 3;
                    } else {
                        logo = Sprite.load("/logo" + logoIndex + ".png");
                    }
                    logoTime = (int) now;
                }

                if (next >= 0) {
                    setState(3);
                }
                break;
            case 6:
                // Level receives the elapsed milliseconds, the held-or-tapped keys and the newly
                // pressed keys.
                Level.update(elapsed, keys, newKeys);
                LevelView.tick();
                break;
            case 8:
                // moreGames must be non-null here; initMoreGames creates it and loading step 0
                // clears it. Once the screen is no longer ready, text set 5 is loaded and state 4
                // takes over.
                if (moreGames.isReady()) {
                    moreGames.update();
                } else {
                    CharCodec.loadTexts(5);
                    setState(4);
                }
                break;
            case 11:
                // Unlike the other menu states, this one gets held keys, and redrawTicks is kept
                // at 1 or more.
                MenuScreen.runScript(keys);
                resetKeys();
                MenuScreen.redrawTicks = MathUtil.max(MenuScreen.redrawTicks, 1);
        }

        lastTime = now;
        // Advanced even while nothing plays; playSound resets it when a sound starts.
        soundTime += elapsed;
    }

    public final void render(Painter g) {
        try {
            switch (state) {
                case 0:
                case 3:
                case 5:
                case 9:
                case 12:
                case 13:
                    // The loading screen is given the current step and the step count.
                    MenuScreen.drawLoadingScreen(g, loadFrame, loadFrameCount);
                    break;
                case 1:
                case 4:
                case 7:
                case 10:
                    MenuScreen.draw(g);
                    break;
                default:
                    break;
                case 2:
                    g.setColor(0);
                    // Clears the whole 176 by 220 area to black and centres the logo at 88, 110.
                    g.fillRect(0, 0, 176, 220);
                    if (logo != null) {
                        logo.draw(g, 88, 110, 3);
                    }
                    break;
                case 6:
                    LevelView.drawView(g, false);
                    break;
                case 8:
                    if (moreGames.isReady()) {
                        moreGames.draw(g);
                    }
                    break;
                case 11:
                    // The level view is drawn with true, then the menu on top of it.
                    LevelView.drawView(g, true);
                    MenuScreen.draw(g);
            }
        } catch (Exception e) {
            ;
        }

        try {
            // Sleeps 50 ms after every frame, so render returns at most about 20 times per second.
            Thread.sleep(50L);
        } catch (Exception e) {
            ;
        }
    }

    public static void setState(int mode) {
        // Keys are cleared so a press from the old state does not reach the new one.
        resetKeys();
        // A remembered music track survives only the change from state 11 to 6; every other change
        // drops it.
        if (state != 11 || mode != 6) {
            pausedMusic = -1;
        }

        state = mode;
        switch (mode) {
            // Loading type 2, 35 steps, then menu state 1.
            case 0:
                loadFrame = -2;
                loadType = 2;
                loadFrameCount = 35;
                nextState = 1;
                break;
            case 2:
                logoIndex = -1;
                logo = null;
                break;
            default:
                break;
            // Loading type 1, 17 steps, then state 4. State 13 shows message 22. State 12 shows
            // message 16 when MenuScreen.insertScore accepts the score, using the final score in
            // arcade mode.
            case 3:
            case 12:
            case 13:
                stopSound();
                loadFrame = -2;
                loadType = 1;
                loadFrameCount = 17;
                nextState = 4;
                if (mode == 13) {
                    loadMessage = 22;
                } else if (mode == 12) {
                    if (Level.isArcadeMode()) {
                        if (MenuScreen.insertScore(Level.getFinalScore())) {
                            loadMessage = 16;
                        }
                    } else if (MenuScreen.insertScore(Level.getScore())) {
                        loadMessage = 16;
                    }
                }
                break;
            // Loading type 3, 32 steps, then state 10; the current sound is stopped first.
            case 5:
            case 9:
                stopSound();
                loadFrame = -2;
                loadType = 3;
                loadFrameCount = 32;
                nextState = 10;
                break;
            case 7:
                MenuScreen.setMenu(0);
                break;
            // moreGames must already exist from initMoreGames.
            case 8:
                CharCodec.loadTexts(8);
                moreGames.show("mnu");
                break;
            case 10:
                MenuScreen.setMenu(1);
                break;
            case 11:
                MenuScreen.setMenu(3);
        }
    }

    /**
     * Picks the first of .mid, .wav and .qcp that exists as a resource for the sound and prepares
     * it in the player. An index out of range, or no matching file, leaves the sound unprepared.
     */
    private static void findSoundFormat(int index) {
        if (index >= 0 && index < SOUND_NAMES.length) {
            int count = EXTENSIONS.length;

            for (int ext = 0; ext < count; ++ext) {
                if (ByteReader.resourceSize("/" + SOUND_NAMES[index] + EXTENSIONS[ext]) != -1) {
                    soundFormat[index] = ext;
                    player.prepare(index);
                    return;
                }
            }
        }
    }

    /**
     * Turns sound on or off. If confirm is set, it plays sound 14 as feedback, which playSound
     * skips when sound is off. When sound ends up off, any current sound is stopped.
     */
    public static void setSoundOn(boolean enabled, boolean confirm) {
        SoundPlayer.getInstance().setEnabled(enabled);
        if (confirm) {
            playSound(14);
        }

        if (!SoundPlayer.getInstance().isEnabled()) {
            stopSound();
        }

    }

    public static boolean isSoundOn() {
        return SoundPlayer.getInstance().isEnabled();
    }

    public static boolean isSoundLoaded(int index) {
        return soundLoaded[index];
    }

    public static void playSound(int id) {
        if (SoundPlayer.getInstance().isEnabled()) {
            // Sound 5 is never played.
            if (id == 5) {
                return;
            }

            // Only sounds 6, 15 and 14 get past this check, and 14 only outside states 6 and 11.
            if ((id == 6 || id == 15 || id == 14) && (state != 6 && state != 11 || id == 6 || id == 15)) {
                boolean start = true;
                int entry = id << 1;
                int currentEntry = currentSound << 1;
                if (id < SOUND_NAMES.length && soundLoaded[id]) {
                    // A current sound blocks the new one while it is within its minimum time or is
                    // music (6 or 15), unless the new priority is strictly higher; in that case
                    // the current one is unloaded. Example: with 6 playing at priority 5, a
                    // request for 14 (priority 4) is dropped, and so is 15 (also priority 5).
                    if (currentSound >= 0 && (soundTime < SOUND_PRIORITIES[currentEntry + 1] || currentSound == 6 || currentSound == 15)) {
                        if (SOUND_PRIORITIES[currentEntry] < SOUND_PRIORITIES[entry]) {
                            player.unload(currentSound);
                        } else {
                            start = false;
                        }
                    }

                    if (start) {
                        // Sounds 6 and 15 get loop count -1; every other sound gets 1.
                        if (id != 6 && id != 15) {
                            player.setLoopCount(1);
                        } else {
                            player.setLoopCount(-1);
                        }

                        soundTime = 0L;
                        player.play(id);
                        currentSound = id;
                    }
                }
            }
        }
    }

    public static void stopSound() {
        // player is null when its creation failed in initialize.
        if (player != null) {
            player.stop();
            currentSound = -1;
        }

    }

    /**
     * Called through SoundSource with a sound index. It reads the file with the extension chosen
     * by findSoundFormat, marks the sound loaded and returns its bytes, or returns null when the
     * resource is missing.
     */
    public final byte[] loadData(int index) {
        byte[] data;
        if ((data = ByteReader.readResource("/" + SOUND_NAMES[index] + EXTENSIONS[soundFormat[index]])) != null) {
            soundLoaded[index] = true;
            return data;
        } else {
            return null;
        }
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static void setVibrateOn(boolean enabled) {
        vibrateOn = enabled;
    }

    public static boolean isMoreGamesAvailable() {
        return moreGamesAvailable;
    }

    /**
     * Must be called before setState(8), which uses moreGames; availability comes from the
     * /moregames data.
     */
    public static void initMoreGames() {
        moreGames = new MoreGamesScreen();
        moreGames.setItems(MenuScreen.getFontImages());
        moreGames.setData(ResourceLoader.load("/moregames", null));
        moreGamesAvailable = moreGames.isAvailable();
    }

    /**
     * Music 6 or 15 is remembered for resume. When paused in state 6, the game moves to state 7
     * and nothing is resumed.
     */
    public final void pause() {
        if (currentSound == 6 || currentSound == 15) {
            pausedMusic = currentSound;
        }

        stopSound();
        if (state == 6) {
            setState(7);
            pausedMusic = -1;
        }

    }

    /**
     * A remembered track restarts ten updates later, and redrawTicks is raised to at least 2.
     */
    public final void resume() {
        if (pausedMusic != -1) {
            resumeDelay = 10;
        }

        MenuScreen.redrawTicks = MathUtil.max(MenuScreen.redrawTicks, 2);
        resetKeys();
    }

    /**
     * Frees level, logic, menu and floor assets, then sets the sound arrays and math tables to
     * null.
     */
    public final void release() {
        MenuScreen.saveSettings();
        GameLogic.release();
        LevelView.releaseSprites();
        Level.releaseMap();
        MenuScreen.unloadAll();
        LevelView.unloadFloorData();
        Level.releaseBuffers();
        GameLogic.releaseStats();
        MenuScreen.release();
        soundLoaded = null;
        soundFormat = null;
        ByteReader.tableValues = null;
        MathUtil.sinTable = null;
        MathUtil.atanTable = null;
        MathUtil.sqrtTable = null;
    }

    private static void resetKeys() {
        heldKeys = pressed = released = 0;
    }

    // Maps raw key bits to action bits; during play (state 6) more keys count as directions.
    private static int mapKeys(int keys) {
        int actions = 0;
        // Example: raw bit 0x100 gives actions 4 and 1 (value 5) in state 6, since both masks
        // contain it, but gives no direction in other states.
        if (state == 6) {
            if ((keys & 0x701) != 0) {
                actions |= 4;
            }

            if ((keys & 0x1c002) != 0) {
                actions |= 8;
            }

            if ((keys & 0x4904) != 0) {
                actions |= 1;
            }

            if ((keys & 0x12408) != 0) {
                actions |= 2;
            }
        } else {
            if ((keys & 513) != 0) {
                actions |= 4;
            }

            if ((keys & 32770) != 0) {
                actions |= 8;
            }

            if ((keys & 2052) != 0) {
                actions |= 1;
            }

            if ((keys & 8200) != 0) {
                actions |= 2;
            }
        }

        // The bits below map the same way in every state.
        if ((keys & 4112) != 0) {
            actions |= 16;
        }

        if ((keys & 32) != 0) {
            actions |= 64;
        }

        if ((keys & 64) != 0) {
            actions |= 32;
        }

        if ((keys & 524288) != 0) {
            actions |= 1024;
        }

        if ((keys & 0x800000) != 0) {
            actions |= 2048;
        }

        if ((keys & 131072) != 0) {
            actions |= 128;
        }

        if ((keys & 262144) != 0) {
            actions |= 256;
        }

        if ((keys & 128) != 0) {
            actions |= 512;
        }

        return actions;
    }

    public final void keyPressed(int key, long timestamp) {
        // In state 8, keys go only to the more-games screen; otherwise Level.checkCombo sees every
        // raw key.
        heldKeys |= key;
        pressed |= key;
        if (state == 8) {
            moreGames.handleKey(key);
            return;
        }

        Level.checkCombo(key);
    }

    public final void keyReleased(int key, long timestamp) {
        heldKeys &= ~key;
        // The key stays in released until the next update, so a quick tap still counts there.
        released |= key;
    }
}
