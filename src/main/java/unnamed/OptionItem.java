package unnamed;

import java.io.ByteArrayInputStream;

/**
 * One of the game's sounds: a short MIDI clip read from the open resource stream as its byte
 * length (int) and bytes, played through MMAPI. value 0 means sound off.
 */
public class OptionItem {
    public static int value;
    static javax.microedition.media.Player playing;
    private byte[] clip;
    javax.microedition.media.Player player;

    public OptionItem() {
        try {
            this.clip = new byte[GameScreen.resourceStream.readInt()];
            GameScreen.resourceStream.readFully(this.clip);
        } catch (Exception e) {
            // empty catch block
        }
    }

    public void play() {
        if (value == 0) {
            return;
        }
        try {
            if (this.player == null) {
                this.player = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(this.clip), "audio/midi");
            }
            if (this.player.getState() != javax.microedition.media.Player.STARTED) {
                reset();
                this.player.start();
                playing = this.player;
            }
        } catch (Exception e) {
            // empty catch block
        }
    }

    /** Stops the clip that is playing, if any. */
    public static void reset() {
        try {
            if (playing != null) {
                playing.stop();
            }
        } catch (Exception e) {
            // empty catch block
        }
        playing = null;
    }

    /** Frees the clip's player; a later play() makes a new one. */
    public void release() {
        if (this.player != null) {
            if (playing == this.player) {
                reset();
            }
            this.player.close();
            this.player = null;
        }
    }
}
