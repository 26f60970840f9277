/*
 * Plays one sound at a time on a background thread that polls static request flags. Callers set
 * requestedSound and startRequested, or stopRequested, and the loop turns an accepted start into
 * needsLoad, then builds a player from the stored stream for currentSound. Nothing happens unless
 * enabled is true, and soundEnabled must also be true for a sound to load.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    static boolean enabled = false;

    static boolean startRequested = false;

    static int requestedSound = -2;

    static boolean stopRequested = false;

    private static boolean running = false;

    static boolean soundEnabled = false;

    private static boolean needsLoad = false;

    static int currentSound = -2;

    private static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg"};

    /**
     * A playing sound is replaced only by one with a strictly smaller value; for example, index 8
     * (value 4) yields to index 0 (value 1), but not to index 9 (value 4).
     */
    private static byte[] soundPriorities = new byte[] {1, 1, 1, 1, 1, 1, 1, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    /**
     * Index 2 picks "audio/midi", so every stream is played as MIDI.
     */
    private static int defaultMimeIndex = 2;

    static ByteArrayInputStream[] soundStreams;

    static Player player;

    private static Thread playerThread = null;

    static int loopCount = 1;

    /**
     * Creating an instance starts the polling thread at priority 1, the lowest Java allows.
     */
    public SoundPlayer() {
        running = true;
        playerThread = new Thread(this);
        playerThread.setPriority(1);
        playerThread.start();
    }

    /**
     * Only the STARTED state counts as playing; a failing state query reads as stopped.
     */
    static boolean isPlaying() {
        if(player != null) {
            try {
                if(player.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch(Exception exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * The field is cleared only when close succeeds, so a failed close leaves the old player
     * referenced.
     */
    private static void closePlayer() {
        if(player != null) {
            try {
                player.close();
                SoundPlayer.player = null;
            } catch(Exception exception) {
            }
        }
    }

    public final void run() {
        running = true;
        while(running) {
            try {
                if(SoundPlayer.enabled) {
                    if(SoundPlayer.startRequested) {
                        SoundPlayer.startRequested = false;
                        int newSound = SoundPlayer.requestedSound;
                        // When nothing is playing, any non-negative index is accepted without
                        // comparing priorities.
                        if(SoundPlayer.soundEnabled && newSound >= 0 && (!SoundPlayer.isPlaying() || soundPriorities[SoundPlayer.currentSound] > soundPriorities[newSound])) {
                            SoundPlayer.currentSound = newSound;
                            SoundPlayer.needsLoad = true;
                        }
                    }
                    // Checked after the start request, so a stop set in the same pass closes the
                    // old player but does not cancel the new sound.
                    if(SoundPlayer.stopRequested) {
                        SoundPlayer.stopRequested = false;
                        SoundPlayer.closePlayer();
                    }
                    if(SoundPlayer.needsLoad && SoundPlayer.soundEnabled && SoundPlayer.currentSound >= 0) {
                        SoundPlayer.closePlayer();
                        SoundPlayer.needsLoad = false;
                        try {
                            int mimeIndex = SoundPlayer.defaultMimeIndex;
                            // needsLoad is already cleared, so a request for a null stream is
                            // dropped.
                            if(SoundPlayer.soundStreams[SoundPlayer.currentSound] == null) continue;
                            // Rewinds the shared stream so a sound that played before starts from
                            // its beginning.
                            SoundPlayer.soundStreams[SoundPlayer.currentSound].reset();
                            player = Manager.createPlayer(SoundPlayer.soundStreams[SoundPlayer.currentSound], mimeTypes[mimeIndex]);
                            player.realize();
                            player.prefetch();
                            ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(100);

                            player.setLoopCount(loopCount);

                            player.start();
                        } catch(Exception exception) {
                        }
                    }
                }
            } catch(Exception exception) {
            }
        }
        SoundPlayer.closePlayer();
        running = false;
    }

}
