/*
 * Base for sound playback that keeps one player per index, made from SoundSource data on first use
 * and kept afterwards. Subclasses supply creating, starting, stopping and the playing check, and
 * read volume, loopCount and currentIndex from here. getInstance makes a single MidiSoundPlayer on
 * first call. setSource must run before prepare or play, since prepare asks the source for data.
 */
package unnamed;

public abstract class SoundPlayer {
    private static SoundPlayer instance;
    private SoundSource source;
    /**
     * Indexes 0..17; any other throws ArrayIndexOutOfBoundsException.
     */
    private Object[] players = new Object[18];
    private boolean enabled = true;
    protected int volume = 100;
    protected int loopCount = 1;
    /**
     * -1 means none; this class never changes it, and stop acts only when it is not -1.
     */
    protected int currentIndex = -1;
    protected boolean xWavSupported;

    static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new MidiSoundPlayer();
        }
        return instance;
    }

    void setSource(SoundSource source) {
        this.source = source;
    }

    protected final Object getPlayer(int index) {
        return players[index];
    }

    public void prepare(int index) {
        // A created player is kept; unload only stops it.
        if (players[index] != null) {
            return;
        }
        byte[] data = source.loadData(index);
        // No data leaves the slot null, so a later prepare tries again.
        if (data != null) {
            players[index] = createPlayer(data);
        }
    }

    void play(int index) {
        // While disabled, play does nothing, not even stopping the current sound.
        if (!enabled) {
            return;
        }
        stop();
        prepare(index);
        startPlayer(index);
    }

    void stop() {
        if (currentIndex != -1) {
            stopPlayer(currentIndex);
        }
    }

    void unload(int index) {
        stopPlayer(index);
    }

    public void setVolume(int level) {
        // Clamped to 0..100: 150 gives 100, -5 gives 0.
        volume = level < 0 ? 0 : level > 100 ? 100 : level;
    }

    protected int getVolume() {
        return volume;
    }

    void setLoopCount(int loops) {
        loopCount = loops;
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    boolean isEnabled() {
        return enabled;
    }

    protected abstract Object createPlayer(byte[] data);

    protected abstract void startPlayer(int index);

    protected abstract void stopPlayer(int index);

    protected abstract boolean isPlaying();
}
