/*
 * Wraps one Nokia Sound clip read from the next resource-pack entry. Its static fields track,
 * across instances, the last started player (current) and the clip the listener reports as playing
 * (playing). play sets the gain from the shared volume after stopping anything still playing, and
 * does nothing while the volume is 0.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class SoundPlayer implements SoundListener {
    public static SoundPlayer current = null;
    private static Sound playing;
    /**
     * Shared by all players; the pause menu toggles it between 0 and 127.
     */
    public static int volume = 127;
    private Sound clip;
    
    public SoundPlayer(final ResourcePack resourcePack) {
        try {
            // Reads currentSize before nextStream, the same ordering rule as in the pack; a
            // failure leaves clip null, and play then does nothing.
            final byte[] array = new byte[resourcePack.currentSize()];
            resourcePack.nextStream().readFully(array);
            this.clip = new Sound(array, 1);
            this.clip.setSoundListener(this);
        }
        catch (Exception ex) {
            this.clip = null;
        }
    }
    
    public static void resumeCurrent() {
        // Restarts the last started player only when the listener reports nothing playing.
        if (SoundPlayer.current != null && SoundPlayer.playing == null) {
            SoundPlayer.current.play();
        }
    }
    
    public static void cleanupFinished() {
        if (SoundPlayer.playing == null) {
            return;
        }
        // State 0 is the value soundStateChanged treats as playing; playing is cleared by the stop
        // callback, or here only when stop throws.
        if (SoundPlayer.playing.getState() == 0) {
            try {
                SoundPlayer.current = null;
                SoundPlayer.playing.stop();
            }
            catch (Exception ex) {
                SoundPlayer.playing = null;
            }
        }
    }
    
    private boolean applyVolume() {
        if (this.clip == null) {
            return false;
        }
        // Values above 255 are clamped to 255, and 0 or below counts as muted.
        if (SoundPlayer.volume > 255) {
            SoundPlayer.volume = 255;
        }
        if (SoundPlayer.volume <= 0) {
            return false;
        }
        cleanupFinished();
        this.clip.setGain(SoundPlayer.volume);
        return true;
    }
    
    public void play() {
        if (!this.applyVolume()) {
            return;
        }
        try {
            // current is set before playback starts, so resumeCurrent can replay this player.
            SoundPlayer.current = this;
            this.clip.play(0);
        }
        catch (Exception ex) {}
    }
    
    public void soundStateChanged(final Sound sound, final int n) {
        switch (n) {
            // Records the clip when it reports state 0 and clears it on state 1; other states
            // leave playing unchanged.
            case 0: {
                SoundPlayer.playing = sound;
                break;
            }
            case 1: {
                SoundPlayer.playing = null;
                break;
            }
        }
    }
}
