/*
 * Loads each named resource into memory as tone data at construction and plays sounds in a
 * deferred way. requestSound only sets a static pending flag, and playPending, called on each
 * game-loop pass by GameScreen.run, plays every flagged sound and clears its flag. Gain is set
 * from the static volume at each play, and nothing plays while volume is 0 or enabled is false.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer {

    private Sound[] sounds;

    private byte[][] soundData;

    /**
     * Indexed like sounds. True means the sound is queued for the next playPending.
     */
    private static boolean[] pending;
    private static boolean enabled = true;
    private static int volume = 3 ;

    public SoundPlayer(String[] fileNames) {
        // Shared read buffer: a single read call fills it, so each sound keeps at most 10000
        // bytes, as many as that one read returns.
        byte[] buffer = new byte[10000];
        this.sounds = new Sound[fileNames.length];
        this.soundData = new byte[fileNames.length][];
        SoundPlayer.pending = new boolean[fileNames.length];
        int i;
        for(i = 0; i < fileNames.length; ++i) {
            if(fileNames[i] != null) {
                try {
                    InputStream stream = this.getClass().getResourceAsStream(fileNames[i]);
                    int read = stream.read(buffer);
                    this.soundData[i] = new byte[read];
                    int j;
                    for(j = 0; j < read; ++j) {
                        this.soundData[i][j] = buffer[j];
                    }

                    stream.close();

                }
                catch(IOException e) {
                }
                // Files must hold tone data.
                this.sounds[i] = new Sound(this.soundData[i], Sound.FORMAT_TONE);
                SoundPlayer.pending[i] = false;
            }
        }

    }
    public void requestSound(int index) {
        // Out-of-range ids are ignored rather than thrown.
        if (index > this.sounds.length - 1 || index < 0) {
            return;
        }
        SoundPlayer.pending[index] = true;
    }
    private void playSound(int soundId) {
        if ( soundId > this.sounds.length - 1) {
            return;
        }
        if (!SoundPlayer.enabled) {
            return;
        }
        try {
            if (sounds[soundId] != null) {
            // Gain scales linearly with volume in ninths of 255. The default volume 3 gives
            // 255*3/9 = 85.
            this.sounds[soundId].setGain(255 * (SoundPlayer.volume) / 9);
            this.sounds[soundId].play(1);
            }
        }catch (Exception e) {   
        }
    }
    public void playPending() {
        if (volume == 0 || pending == null) {
            return;
        } 
        
            // Each flag is cleared after one play attempt, even when playback is disabled or
            // fails, so a request plays at most once.
            for (int index = 0; index < pending.length; ++index) {
                if (pending[index]) {
                    this.playSound(index);
                    pending[index] = false;
                }
            }
        
    }
}
