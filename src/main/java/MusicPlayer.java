/*
 * Plays background tracks from resources through the MIDP media API, handing requests to a worker
 * thread. play stores the track name and raises pendingPlay; the loop in run, started by
 * startThread, clears the flag and calls playTrack, which closes the old player, builds a new one
 * through createPlayer (MIDI first, then WAV) and starts it at the stored volume. A repeated
 * request for the same name object restarts the existing player from the caller's thread instead.
 * The player, volume and last-track fields are static and shared by both threads.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music playback on a dedicated thread.
 */
public final class MusicPlayer implements Runnable
{
    private static Player player = null;
    /**
     * Volatile so that a request written by the game thread is seen by the music thread's polling
     * loop.
     */
    private static volatile boolean pendingPlay = false;
    private static volatile String requestedTrack = null;

    public static String currentTrack = "1";
    public static long lastStartTime = 0L;

    static InputStream trackStream;
    static byte volume = 80;

    public MusicPlayer() {}

    public static final void startThread()
    {
        Thread thread = new Thread(new MusicPlayer());
        thread.start();
    }

    public final void run()
    {
        // The outer loop re-enters polling after any exception, so the worker thread keeps
        // running.
        while (true)
        {
            try
            {
                while (true)
                {
                    if (pendingPlay)
                    {
                        pendingPlay = false;
                        playTrack(requestedTrack);
                        Thread.yield();
                        continue;
                    }

                    // With no request pending, the loop waits 100 ms between checks.
                    GameCanvas2.sleepMillis(100L);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static final void stopPlayer()
    {
        if (player == null) return;

        try
        {
            player.stop();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    public static final void play(String track)
    {
        // A second request with the same string object restarts the current player without
        // reloading the track.
        if (track == requestedTrack)
        {
            stopPlayer();
            if (player != null) startPlayer();
        }
        else
        {
            // The name is written before the volatile flag, so a thread that sees the flag also
            // sees this name.
            requestedTrack = track;
            pendingPlay = true;
        }
    }

    private static void startPlayer()
    {
        try
        {
            player.start();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    public static final void playTrack(String track)
    {
        // A request taken while paused is dropped; pendingPlay is already cleared, so it is not
        // retried.
        if (!Julta.paused)
        {
            // After "challenge_defeat" other tracks wait 1276 ms, except the miracle tracks
            if (GameMenu.soundLevel > 0 && (track.equals("miracle_1") || track.equals("miracle_2") || !currentTrack.equals("challenge_defeat") || lastStartTime + 1276L <= System.currentTimeMillis()))
            {
                try
                {
                    stopPlayer();

                    if (player != null)
                    {
                        player.close();
                    }

                    // The old player is closed and dropped before the new one is built, so at most
                    // one stays open.
                    player = null;
                    player = createPlayer(track);
                    VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
                    control.setLevel(volume);
                    player.start();
                }
                catch (Exception e)
                {
                    ;
                }

                // The name and start time are recorded even when creating or starting the player
                // threw.
                currentTrack = track;
                lastStartTime = System.currentTimeMillis();
            }
        }
    }

    public static final Player createPlayer(String track)
    {
        Player newPlayer = null;
        trackStream = null;
        // The previous stream reference is cleared and a collection requested before the next
        // resource is opened.
        System.gc();
        String path = "/sound/" + track + ".mid";

        try
        {
            // A string literal's class loads the resource by its absolute path from the
            // application's resources.
            trackStream = "o".getClass().getResourceAsStream(path);
            newPlayer = Manager.createPlayer(trackStream, "audio/midi");
            newPlayer.realize();
            newPlayer.prefetch();
        }
        catch (Exception e)
        {
            // Fall back to a WAV file of the same name
            try
            {
                path = "/sound/" + track + ".wav";
                trackStream = "o".getClass().getResourceAsStream(path);
                newPlayer = Manager.createPlayer(trackStream, "audio/x-wav");
                newPlayer.realize();
                newPlayer.prefetch();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

        return newPlayer;
    }

    public static final void setVolume(int level)
    {
        // Level is scaled by 20, so level 4 gives 80; the next player starts at the kept volume.
        byte newVolume = (byte)(level * 20);
        volume = newVolume;

        // Without a player only the stored volume changes and is used when the next track starts;
        // with one, the value is clamped to 0 to 100 first.
        if (player != null)
        {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (newVolume > 100)
            {
                newVolume = 100;
            }
            else if (newVolume < 0)
            {
                newVolume = 0;
            }

            control.setLevel(newVolume);
            volume = newVolume;
        }
    }
}
