/*
 * Carries one volume change to the AlarmService's MediaPlayer as a Runnable for the service's
 * handler, setting the same level on both channels.
 */
package unnamed;

import android.media.MediaPlayer;

import com.talvinor.app.AlarmService;

/** Sets the ringing player's volume, posted on the service's handler. */
public final class VolumeSetter implements Runnable {
    private final AlarmService service;
    private final float volume;

    /** A change to {@code volume} on both channels of the service's player. */
    public VolumeSetter(AlarmService service, float volume) {
        this.service = service;
        this.volume = volume;
    }

    /** Applies the volume; with no player (setup failed, or the ring ended) nothing is changed. */
    @Override
    public void run() {
        // The player is read when the task runs, so a change posted before the ring ended finds
        // null.
        MediaPlayer player = service.mediaPlayer;
        if (player != null) player.setVolume(volume, volume);
    }
}
