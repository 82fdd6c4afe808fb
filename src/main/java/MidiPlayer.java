/*
 * Plays MIDI tracks from the /snd.f resource through one MIDP Player per track, with a
 * low-priority worker thread doing all start and stop work. loadData reads an index of 8 bytes for
 * each of the 21 player slots. loadPlayer then reads each track's bytes in turn from the same
 * stream and realizes its player, and release closes that stream. play and stopCurrent only set
 * static request fields and notify the worker, which handles a stop before a start; a player's
 * end-of-media event goes back through stopCurrent.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener {

    /**
     * Index of the playing track, or -1; set only by the worker after a successful start and reset
     * to -1 after a stop.
     */
    private static int currentTrack = -1;
    /**
     * Track requested by play and not yet started by the worker, or -1.
     */
    private static int pendingTrack = -1;
    private static int currentPriority = 0;
    private static int requestedPriority = 0;
    /**
     * Track whose player is currently prefetched, so replaying it skips prefetch; -1 when none is.
     */
    private static int loadedTrack = -1;
    /**
     * Time of the last start, used by play to ignore a same-priority request within 50 ms.
     */
    private long startTime = 0L;
    private static Player players[];
    public static boolean enabled = false;
    private static boolean shutdown;
    private static boolean stopRequested = false;
    private ByteArrayInputStream trackStream;
    private DataInputStream dataStream;
    private byte[] trackData;
    private Thread worker;

    public MidiPlayer() {
    }

    public final void loadPlayer(int trackIndex) {
        if(players == null) {
            players = new Player[21];
        }
        try {
            // Reads the track's byte length from the int at offset 4 of its 8-byte index entry
            // (track 3 uses offset 28), then takes that many bytes from the stream's current
            // position. Tracks must therefore be loaded in the order their data follows the index.
            // Any failure leaves that slot null.
            byte[] data = new byte[GameState.readInt(trackData, (trackIndex << 3) + 4)];
            dataStream.readFully(data);
            trackStream = new ByteArrayInputStream(data);
            players[trackIndex] = Manager.createPlayer(trackStream, "audio/midi");
            players[trackIndex].addPlayerListener(this);
            players[trackIndex].realize();
            ((VolumeControl)
                players[trackIndex].getControl("VolumeControl")
            ).setLevel(100);
            trackStream.close();
            trackStream = null;
            System.gc();
        }
        catch(Exception _ex) {
            return;
        }
    }

    public final void startThread() {
        shutdown = false;
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public final void loadData() {
        if(players == null) {
            try {
                dataStream = new DataInputStream(getClass().getResourceAsStream("/snd.f"));
                // Runs only while no player array exists; after one skipped byte come the 168
                // index bytes.
                dataStream.skip(1L);
                trackData = new byte[168];
                dataStream.readFully(trackData);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    public final void release() {
        try {
            currentTrack = -1;
            loadedTrack = -1;
            currentPriority = 0;
            // Players already created stay usable, but loadPlayer needs a new stream, which
            // loadData opens only while players is null.
            dataStream.close();
            dataStream = null;
            trackData = null;
            System.gc();
        }
        catch(Exception _ex) {
            return;
        }
    }

    public final void closeAll() {
        // Set before the stop's notify, so the worker ends its loop once it has handled the stop.
        shutdown = true;
        if(players != null) {
            stopCurrent();
            // Closes and clears every slot after requesting the stop, then drops the array so
            // loadPlayer would allocate a fresh one.
            for(int i = 0; i < players.length; i++)
                if(players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }

        }
        players = null;
    }

    
    /**
     * Maps a track to priority 10, 20 or 30, and an unknown id to 0; play uses it to decide
     * whether a new track may interrupt the current one.
     */
    private static int priorityOf(int trackId) {
        switch(trackId) {
        case 0:
        case 5:
        case 6:
        case 10:
        case 14:
            return 10;

        case 1:
        case 2:
        case 4:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            return 30;

        case 3:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
            return 20;
        }
        return 0;
    }

    /**
     * Holds the monitor except while in wait, so play and stopCurrent can only enter while the
     * worker waits, and each wake does one pass: first a requested stop, then a pending start.
     */
    public final synchronized void run() {
        int track;
        while(!shutdown) {
            try {
                wait();
            }
            catch(Exception _ex) { }
            if(stopRequested) {
                try {
                	track = currentTrack;
                    boolean deallocate = false;
                    // Tracks listed here stay prefetched after a stop so they restart quickly; any
                    // other track is deallocated and loadedTrack cleared.
                    switch(track) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;

                    default:
                        deallocate = true;
                        break;
                    }
                    if(deallocate) {
                        players[track].deallocate();
                        loadedTrack = -1;
                    }
                    // Stopped last: a track that has just ended may be closed already and throw.
                    players[track].stop();
                }
                catch(Exception _ex) {
                }
                finally {
                    // Cleared even when stopping throws, so a failed stop never leaves a track
                    // recorded as playing.
                    currentTrack = -1;
                    stopRequested = false;
                    currentPriority = 0;
                }
            }
            if(pendingTrack != -1) {
                try {
                    // Only one track stays prefetched at a time: a different loaded track is
                    // released before the pending one is prefetched.
                    if(loadedTrack != -1 && pendingTrack != loadedTrack) {
                    	players[loadedTrack].deallocate();
                        loadedTrack = -1;
                    }
                    if(loadedTrack == -1) {
                    	players[pendingTrack].prefetch();
                        loadedTrack = pendingTrack;
                    }
                    players[pendingTrack].start();
                    currentTrack = pendingTrack;
                    currentPriority = requestedPriority;
                    startTime = System.currentTimeMillis();
                }
                catch(Exception _ex) { }
                finally {
                    // Cleared even on failure, so a track that fails to start is dropped rather
                    // than retried on each wake.
                    pendingTrack = -1;
                }
            }
        }
    }

    public final synchronized void play(int trackId) {
        if(enabled) {
            if(currentTrack != -1) {
                // Ignores the request when the current track has higher priority, or equal
                // priority and started at most 50 ms ago; otherwise the current track is stopped.
                // With a priority-20 track playing, track 0 (10) is ignored and track 1 (30)
                // replaces it.
                if(currentPriority >= priorityOf(trackId) && (currentPriority != priorityOf(trackId) || Math.abs(System.currentTimeMillis() - startTime) <= 50L))
                    return;
                stopRequested = true;
            } else {
                // With nothing playing, any track may start, since every priority is at least 0.
                currentPriority = 0;
            }
            int priority = priorityOf(trackId);
            if(priority >= currentPriority) {
                pendingTrack = trackId;
                requestedPriority = priority;
                notify();
            }
        }
    }

    public final synchronized void stopCurrent() {
        if(currentTrack != -1)
            stopRequested = true;
        // Notifies even when nothing plays, so closeAll can wake the worker to see shutdown.
        notify();
    }

    public static synchronized boolean isPlaying() {
        return currentTrack != -1;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // When the current track finishes, the stop runs through the worker thread, which resets the
        // current track and priority. An earlier track's late end is ignored.
        if(players != null && currentTrack != -1 && player == players[currentTrack] && event.equals(END_OF_MEDIA))
            stopCurrent();
    }
	
}
