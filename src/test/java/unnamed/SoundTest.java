package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.Test;

public class SoundTest {
    /**
     * A silent sound device for machines without one (CI): a Java Sound mixer provider, registered in
     * META-INF/services, whose lines take audio at its real rate and drop it, so MicroEmulator's MIDI player
     * (Java's sequencer and software synthesizer) runs headless.
     */
    public static class NullMixers extends MixerProvider {
        /**
         * 44100 frames per second of 2 channels at 2 bytes each is 176400 bytes per second, about
         * 176 bytes per millisecond.
         */
        static final AudioFormat PCM = new AudioFormat(44100, 16, 2, true, false);
        /**
         * Mixer.Info's constructor is protected, so an anonymous subclass is needed.
         */
        static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "no sound device", "1") {};

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }

        static Object line(Class<?> type) {
            // One proxy handler serves both the mixer and its source lines.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
                switch (m.getName()) {
                    case "getMixerInfo": return INFO;
                    case "getSourceLineInfo": return new Line.Info[] {new DataLine.Info(SourceDataLine.class, PCM)};
                    case "getTargetLineInfo": return new Line.Info[0];
                    // Only source data lines are offered; every other kind of line is refused.
                    case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                    case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                    case "getLine": return line(SourceDataLine.class);
                    case "getFormat": return PCM;
                    // The sleep paces the writes at the real rate: 4410 bytes sleep 25 ms. Writes
                    // under 176 bytes sleep 0, and the whole length is reported as written.
                    case "write": Thread.sleep((Integer) a[2] / 176); return a[2];
                    case "equals": return self == a[0];
                    case "toString": return "silent line";
                }
                Class<?> r = m.getReturnType();
                // Every other call gets false, 0, 0L or null by its return type.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            });
        }
    }

    static Player theme;

    // The theme (sound 6) is the current sound, its MMAPI Player is started, looping, and its MIDI sequencer runs.
    static boolean themePlays() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("currentIndex");
        f.setAccessible(true);
        Field s = theme.getClass().getDeclaredField("sequencer");
        s.setAccessible(true);
        // A loop count of -1 means the player loops forever.
        Field loops = theme.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        return f.getInt(SoundPlayer.getInstance()) == 6 && theme.getState() == Player.STARTED && loops.getInt(theme) == -1
                && ((Sequencer) s.get(theme)).isRunning();
    }

    // Sound on at the first menu: the main menu plays the theme; Options Sound: Off stops it, On (and Back) brings it
    // back; a pause (the canvas's hideNotify) stops it and 10 updates after the resume it plays again.
    @Test
    public void themeFollowsSoundSettingAndPause() throws Exception {
        GameHarness g = new GameHarness();
        assertTrue(g.stepUntilState(1, 100));
        g.press(DOWN);
        g.press(FIRE); // Enable sound? Yes
        assertTrue(g.stepUntilState(4, 400));
        theme = (Player) SoundPlayer.getInstance().getPlayer(6);
        assertTrue(themePlays());
        for (int k : new int[] {DOWN, DOWN, DOWN, DOWN, FIRE, LEFT}) g.press(k); // Options, Sound: Off
        assertFalse(themePlays());
        for (int k : new int[] {RIGHT, SOFT_RIGHT}) g.press(k); // Sound: On, Back
        assertTrue(themePlays());
        g.host.pause(); // as GameCanvas's loop does on hideNotify / showNotify
        assertFalse(themePlays());
        g.host.resume();
        // The theme must still be off after 10 updates and playing after the 11th.
        g.step(10);
        assertFalse(themePlays());
        g.step(1);
        assertTrue(themePlays());
    }
}
