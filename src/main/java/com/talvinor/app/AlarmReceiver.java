package com.talvinor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlarmScheduler;

/**
 * Entry point when an alarm fires: hands the alarm to {@link AlarmService}.
 * After a reboot or an app update it re-arms the stored alarms.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_FIRE = "com.talvinor.app.ALARM_FIRE";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ALARM_ID = "alarmId"; // Long
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_AT = "at"; // Long, epoch ms

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_FIRE.equals(action)) {
            // putExtras copies every extra, so the label, body, id, key and trigger time all reach
            // the service.
            Intent svc = new Intent(context, AlarmService.class).putExtras(intent);
            // The service must call startForeground soon after this, which its onStartCommand does
            // before any sound setup.
            context.startForegroundService(svc);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Re-arm from the stored schedule after reboot or app update.
            AlarmScheduler.scheduleAll(context);
        }
    }
}
