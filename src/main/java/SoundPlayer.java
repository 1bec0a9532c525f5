/*
 * Plays one short sound at a time through MMAPI players, one per bundled resource, behind a lazily
 * created singleton; the static methods forward to the instance when it exists and otherwise do
 * nothing. Switching sounds stops the current one, and if it was playing its index is kept as
 * pending so pause and resume can stop and restart it. Volume is static and shared: mute pauses
 * first and then zeroes it, so nothing starts or resumes until unmute restores 60 and resumes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public static SoundPlayer instance = null;
    
    private static int volume = 60;
    
    /**
     * Indexed by the TYPES entries, which also choose the MIME type: 0 is MIDI and anything else
     * is WAV.
     */
    private final static String[] EXTENSIONS = { ".mid", ".wav" };
            
    private final static String[] FILE_NAMES = {
        "s0", "s1", "s2", "s3", "s4"
    };

    /**
     * Every entry is 0, so all sounds load as /sN.mid with audio/midi.
     */
    private final static int[] TYPES = {
        0, 0, 0, 0, 0
    };
    
    static final void create() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
    }
    
    static final boolean isEnabled() {
        return volume != 0;
    }
    
    static final void unmute() {
        volume = 60;
        resume();
    }
    
    static final void mute() {
        pause();
        volume = 0;
    }
    
    public static final void pause() {
        if (instance != null) {
            instance.suspend();
        }
    }
    
    public static final void play(int index) {
        if (instance != null) {
            instance.playIndex(index);
        }
    }
    
    public static final void resume() {
        if (instance != null) {
            instance.resumePending();
        }
    }
    
    public static final void destroy() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
    
    private Player[] players;
    
    private int currentIndex = -1;
    
    private static int pendingIndex = -1;
    private static long pendingTime = -1;
    
    
    private SoundPlayer() {
        
        // создать и подготовить все проигрыватели
        
        players = new Player[FILE_NAMES.length];
        
        for (int i = 0; i < players.length; i++) {
            // A loop count of 1 plays each sound once; a missing or unplayable resource leaves a
            // null slot that playIndex skips.
            players[i] = createPlayer("/" + FILE_NAMES[i] + EXTENSIONS[TYPES[i]], TYPES[i], 1);
        }
    }
    
    private final Player createPlayer(String path, int type, int loopCount) {
        InputStream stream;
        
        Player res = null;
        
        if ((stream = getClass().getResourceAsStream(path)) != null) {
            try {
                if ((res = Manager.createPlayer(stream, type == 0 ? "audio/midi" : "audio/x-wav")) != null) {
                    res.realize();
                }

                res.prefetch();
                res.setLoopCount(loopCount);
                
            } catch (Exception ex) {
                // Any failure discards the player and closes the stream, and the caller gets null.
                System.out.println("wrong sound:" + path);
                ex.printStackTrace();
                try {
                    stream.close();
                } catch (Exception e) {
                }
                res = null;
            }
        }
        
        return res;
    }
    
    private void release() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        // Players are stopped and closed before the references are dropped.
                        if (players[i].getState() != Player.CLOSED) {
                            players[i].stop();
                            players[i].close();
                        }
                    } catch (Exception ex) {
                    }
                    players[i] = null;
                }
            }
            
            // With the array gone, playIndex and suspend return early from then on.
            players = null;
        }
    }

    private void playIndex(int index) {
        System.out.println("Sound._play(" + index + ")");
        
        if (players == null || index < 0 || index >= players.length || players[index] == null) {
            return;
        }

        try {
            // Replaying the sound that is already running is ignored; a stopped current sound is
            // started again without a suspend.
            if (currentIndex == index) {
                if (players[index].getState() == Player.STARTED) {
                    return;
                }
            }
            else {
                // Stops the previous sound first, recording it as pending if it was playing.
                suspend();
            }
            
            currentIndex = index;

            VolumeControl vc;
            if ((vc = (VolumeControl) players[index].getControl("VolumeControl")) != null) {
                vc.setLevel(volume);
            }
            
            // With volume 0 the index is still recorded as current, but nothing starts.
            if (volume > 0) {
                players[index].prefetch();
                players[index].start();
            }
            
        } catch (Exception ex) {
            // On failure no sound counts as current, so the next suspend does nothing.
            currentIndex = -1;
            ex.printStackTrace();
        }
    }

    private void suspend() {
        if (players == null || currentIndex < 0 || players[currentIndex] == null) {
            return;
        }

        try {
            if (players[currentIndex].getState() == Player.STARTED) {
                pendingIndex = currentIndex;
                // The media time at the stop is kept in pendingTime, with TIME_UNKNOWN stored as
                // 0.
                pendingTime = players[currentIndex].getMediaTime();

                if (pendingTime == Player.TIME_UNKNOWN) {
                    pendingTime = 0;
                }
            }
            else {
                // A sound that had already stopped is not pending, so a later resume will not
                // restart it.
                pendingIndex = -1;
            }

            if (players[currentIndex].getState() != Player.CLOSED) {
                players[currentIndex].stop();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void resumePending() {
        if (pendingIndex < 0) {
            return;
        }

        // The player restarted is the one at currentIndex; after playIndex switches sounds this is
        // the new sound, not the one recorded as pending.
        if (players == null || currentIndex < 0 || currentIndex >= players.length || players[currentIndex] == null) {
            return;
        }

        // While muted the pending index is kept, so unmute can restart it.
        if (volume <= 0) {
            return;
        }

        try {
            VolumeControl vc;
            if ((vc = (VolumeControl) players[currentIndex].getControl("VolumeControl")) != null) {
                vc.setLevel(volume);
            }

            if (players[currentIndex].getState() != Player.CLOSED) {
                players[currentIndex].start();
            }

            pendingIndex = -1;

        } catch (Exception ex) {
            currentIndex = -1;
            // Failure clears both indices, so nothing is retried.
            pendingIndex = -1;
            
            ex.printStackTrace();
        }
    }
}
