/*
 * Ends a ring after a time limit by running on the AlarmService's handler. Each run reads
 * maxMinutes (15 when unset) from talvinor_alarms and compares it with the time since
 * ringStartedAt. It then either stops the service or reposts itself a second later.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.talvinor.app.AlarmService;

/** Ends a ring once it has rung for the stored {@code maxMinutes}; checks once a second. */
public final class RingTicker implements Runnable {
    private final AlarmService service;

    /** A ticker for the ring of {@code service}. */
    public RingTicker(AlarmService service) {
        this.service = service;
    }

    /** Stops the service when the ring is long enough, else checks again a second later. */
    @Override
    public void run() {
        int maxMinutes = service.getSharedPreferences("talvinor_alarms", Context.MODE_PRIVATE)
                .getInt("maxMinutes", 15);
        // With maxMinutes 1, the first tick at least 60 000 ms after the ring began stops it.
        if (System.currentTimeMillis() - service.ringStartedAt >= maxMinutes * 60_000L) {
            Log.i("TalvinorAlarm", "Ring ended after " + maxMinutes + " minutes");
            // The service's onDestroy emits "stopped".
            service.stopSelf();
        } else {
            service.handler.postDelayed(this, 1000);
        }
    }
}
