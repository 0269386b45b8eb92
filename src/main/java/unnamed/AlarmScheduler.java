/*
 * Reads the alarm list stored as a JSON array under "items" in the talvinor_alarms preferences.
 * Each alarm still in the future is armed with AlarmManager as a broadcast to AlarmReceiver, with
 * its label, body, id, key and time as extras. scheduleAll numbers the armed broadcasts with
 * request codes counting up from 1000. It then walks the codes after them and cancels any
 * broadcast still pending there, so every call leaves exactly the current future alarms.
 * setExactAlarm picks an alarm clock alarm, or a less exact while-idle one when exact alarms are
 * refused.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.talvinor.app.AlarmReceiver;
import com.talvinor.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Arms the alarms that {@code schedule} stored with AlarmManager. */
public final class AlarmScheduler {
    /** Request code of the first stored alarm; 999 stays with the test alarm. */
    private static final int FIRST_REQUEST_CODE = 1000;

    /** Arms every stored alarm still in the future, replacing what was armed before; returns how many. */
    public static int scheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service nothing is armed and nothing is cancelled.
        if (am == null) return 0;
        String items = ctx.getSharedPreferences("talvinor_alarms", Context.MODE_PRIVATE)
                .getString("items", "[]");
        long now = System.currentTimeMillis();
        int armed = 0;
        try {
            JSONArray alarms = new JSONArray(items);
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                long at = alarm.optLong("at");
                // A missing "at" reads as 0, so such an entry is skipped like any past time and
                // takes no request code.
                if (at <= now) continue;
                // Consecutive request codes, so the next call replaces these and cancels the rest.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, FIRST_REQUEST_CODE + armed,
                        fireIntent(ctx)
                                .putExtra(AlarmReceiver.EXTRA_LABEL, alarm.optString("label", null))
                                .putExtra(AlarmReceiver.EXTRA_BODY, alarm.optString("body", null))
                                .putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarm.optLong("alarmId"))
                                .putExtra(AlarmReceiver.EXTRA_KEY, alarm.optString("key", null))
                                .putExtra(AlarmReceiver.EXTRA_AT, at),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                setExactAlarm(ctx, am, at, pi);
                armed++;
            }
        } catch (JSONException e) {
            Log.e("TalvinorAlarm", "Stored alarms are not a list of alarms", e);
        }
        // Cancel what an earlier call armed beyond this list, so a dropped or past alarm no longer fires.
        for (int code = FIRST_REQUEST_CODE + armed; ; code++) {
            PendingIntent old = PendingIntent.getBroadcast(ctx, code, fireIntent(ctx),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old == null) break;
            am.cancel(old);
            old.cancel();
        }
        return armed;
    }

    /** Arms an alarm clock alarm, or a while-idle alarm where exact alarms are not allowed. */
    public static void setExactAlarm(Context ctx, AlarmManager am, long triggerAt, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Less exact, but the alarm still comes.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return;
        }
        PendingIntent show = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, show), pi);
    }

    private static Intent fireIntent(Context ctx) {
        return new Intent(ctx, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_FIRE);
    }
}
