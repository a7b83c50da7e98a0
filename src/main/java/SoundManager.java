import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's four sounds (0 level failed, 1 music, 2 level complete,
 * 3 title) through javax.microedition.media. Their WAV data is read from the
 * resource packs, ids 18432 + sound. A handset (or emulator) without an audio
 * device only loses the sound: every media failure is caught here.
 */
public class SoundManager implements PlayerListener {
    /**
     * Resource id of sound 0 (bank 18, entry 0)
     */
    static final int FIRST_SOUND_ID = 18432;
    /**
     * Length of a vibration in place of a sound (ms)
     */
    static final int VIBRATE_MS = 300;

    /**
     * Canvas whose MIDlet owns the display (for vibration)
     */
    GameCanvas canvas;
    /**
     * WAV data of each sound, null when it could not be read
     */
    private byte[][] data = new byte[4][];
    /**
     * Player of each sound, null when not created
     */
    private Player[] players = new Player[4];
    /**
     * Whether each sound was started and has not ended or stopped
     */
    private boolean[] playing = new boolean[4];
    /**
     * Whether sound is on; it starts off until the player answers the sound question
     */
    private boolean enabled;

    /**
     * Constructs the sound manager
     *
     * @param canvas the game canvas
     */
    public SoundManager(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Reads the sounds from the resource packs
     */
    public void init() {
        for (int i = 0; i < 4; i++) {
            try {
                // Each sound is read on its own, so a missing sound leaves only its own slot null.
                this.data[i] = ResourceLoader.getBytes(FIRST_SOUND_ID + i);
            } catch (Throwable e) {
                this.data[i] = null;
            }
        }
    }

    /**
     * Starts a sound while sound is enabled; the one that plays stops first
     *
     * @param i the sound, 0..3 (-1 does nothing)
     */
    public void play(int i) {
        if (!this.enabled || i < 0 || i >= 4 || this.data[i] == null) {
            return;
        }

        // Only one sound plays at a time.
        stopAll();
        try {
            // a new player each time: some handsets close a player at its end
            if (this.players[i] != null) {
                this.players[i].close();
            }
            this.players[i] = Manager.createPlayer(new ByteArrayInputStream(this.data[i]), "audio/x-wav");
            this.players[i].addPlayerListener(this);
            this.players[i].start();
            // A sound is marked playing only once start has returned.
            this.playing[i] = true;
        } catch (Throwable e) {
            // a player made but not started gives its media back
            if (this.players[i] != null) {
                this.players[i].close();
            }
            this.players[i] = null;
        }
    }

    /**
     * Stops a sound
     *
     * @param i the sound, 0..3
     */
    public void stop(int i) {
        if (i < 0 || i >= 4) {
            return;
        }

        // Cleared before stopping, so a player that throws on stop still counts as stopped.
        this.playing[i] = false;
        try {
            if (this.players[i] != null) {
                this.players[i].stop();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Vibrates the phone in place of a sound, while sound is enabled
     *
     * @param i the sound, 0..3
     */
    public void vibrate(int i) {
        if (this.enabled) {
            stop(i);
            // Only sound i is stopped; the others keep playing.
            Display.getDisplay(this.canvas.midlet).vibrate(VIBRATE_MS);
        }
    }

    /**
     * Stops every sound
     */
    public void stopAll() {
        for (int i = 0; i < 4; i++) {
            stop(i);
        }
    }

    /**
     * Indicates if a sound plays
     */
    public boolean isPlaying() {
        for (int i = 0; i < 4; i++) {
            if (this.playing[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates if sound is on
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Turns sound on or off; off also stops what plays
     */
    public void setEnabled(boolean enabled) {
        // Turning sound on starts nothing; the next play call does.
        this.enabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    /**
     * Called by the players: a sound that ends no longer plays
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // An error ends a sound too, so isPlaying does not stay true for a failed player. Players
        // are matched by identity, so a player already replaced matches nothing.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            for (int i = 0; i < 4; i++) {
                if (this.players[i] == player) {
                    this.playing[i] = false;
                }
            }
        }
    }
}
