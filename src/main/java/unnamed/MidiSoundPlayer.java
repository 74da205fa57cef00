/*
 * Plays sounds through the Java ME Mobile Media API. createPlayer builds a Player from raw bytes,
 * choosing the content type from the first byte. The start, stop and volume methods act on those
 * players, with currentIndex tracking the sound last started. The constructor checks the supported
 * content types once so that WAV data gets the type name the device lists.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiSoundPlayer extends SoundPlayer {

    MidiSoundPlayer() {
        String[] types = Manager.getSupportedContentTypes(null);

        for (int index = 0; index < types.length; ++index) {
            if (types[index].equals("audio/x-wav")) {
                this.xWavSupported = true;
                break;
            }
        }

    }

    /**
     * Stores the level, then applies it at once to the player of the current sound, if there is
     * one.
     */
    public final void setVolume(int level) {
        super.setVolume(level);
        if (this.currentIndex == -1) {
            return;
        } else {
            Player player;
            if ((player = (Player) this.getPlayer(this.currentIndex)) == null) {
                return;
            } else {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(this.volume);
            }
        }
    }

    protected final Object createPlayer(byte[] data) {
        String type = null;
        // The first header byte tells AMR, MIDI and RIFF/WAV data apart.
        switch (data[0]) {
            case 35:
                type = "audio/amr";
                break;
            case 77:
                type = "audio/midi";
                break;
            case 82:
                if (this.xWavSupported) {
                    type = "audio/x-wav";
                } else {
                    type = "audio/wav";
                }
        }

        // Data with any other first byte gets no player.
        if (type == null) {
            return null;
        } else {
            Player player = null;

            try {
                ByteArrayInputStream stream;
                // The stream is closed right after the player is created; a creation failure
                // returns null.
                player = Manager.createPlayer(stream = new ByteArrayInputStream(data), type);
                stream.close();
            } catch (Exception e) {
                ;
            }

            return player;
        }
    }

    public final void prepare(int index) {
        // Realizes the player ahead of playback; a missing player or a failed realize is ignored.
        super.prepare(index);

        try {
            ((Player) this.getPlayer(index)).realize();
        } catch (Exception e) {
            ;
        }

    }

    protected final void startPlayer(int index) {
        Player player;
        if ((player = (Player) this.getPlayer(index)) == null) {
            return;
        } else {
            try {
                // Each start rewinds to time 0 and applies the loop count; a failure here still
                // lets start be tried.
                player.setLoopCount(this.loopCount);
                player.setMediaTime(0L);
            } catch (Exception e) {
                ;
            }

            try {
                player.start();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(this.getVolume());
                // currentIndex changes only when both start and the volume step succeed.
                this.currentIndex = index;
            } catch (Exception e) {
                ;
            }
        }
    }

    protected final void stopPlayer(int index) {
        if (this.currentIndex == -1) {
            return;
        } else {
            Player player;
            if ((player = (Player) this.getPlayer(index)) == null) {
                return;
            } else {
                try {
                    // Stopping leaves an MMAPI player prefetched, so the following check frees its
                    // resources. An exception leaves currentIndex unchanged.
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }

                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                } catch (Exception e) {
                    return;
                }

                this.currentIndex = -1;
            }
        }
    }

    protected final boolean isPlaying() {
        if (this.currentIndex == -1) {
            return false;
        } else {
            // True only while the current player is in the STARTED state.
            return ((Player) this.getPlayer(this.currentIndex)).getState() == Player.STARTED;
        }
    }
}
