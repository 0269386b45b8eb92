package com.talvinor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.getcapacitor.JSObject;
import unnamed.RingTicker;

/**
 * Foreground service that plays the alarm: looping sound on the alarm stream,
 * vibration and a full-screen notification that opens {@link MainActivity}.
 * An alarm that arrives while one is ringing replaces that ring.
 */
public class AlarmService extends Service {
    private static final String CHANNEL_ID = "talvinor-ringing";
    /**
     * One fixed id, so a new ring replaces the existing notification instead of adding another.
     */
    private static final int FG_ID = 4242;

    /** The running service, if any. */
    public static volatile AlarmService instance;
    /** Info about the alarm currently ringing, so the webview can catch up on resume. */
    public static volatile JSObject ringInfo;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    public Vibrator vibrator;
    public long ringStartedAt;

    /** Runnable posted on the handler while ringing. */
    public final RingTicker ringLoop = new RingTicker(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Stop and release the media player, if any. */
    public final void stopPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // ignore, state may be invalid
            }
            // release() runs even when stop() threw.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Only clear the field if it still points here. It is cleared before teardown so setVolume
        // stops posting to this service.
        if (instance == this) instance = null;
        // Drops the ring loop and any pending volume changes.
        handler.removeCallbacksAndMessages(null);
        stopPlayer();
        if (vibrator != null) vibrator.cancel();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        JSObject info = ringInfo;
        // Cleared before the event so getRinging already reports no ring when listeners react.
        ringInfo = null;
        AlarmPlugin.emit("stopped", info != null ? info : new JSObject());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Restarted by the system with no payload — nothing to ring.
            stopSelf();
            // START_NOT_STICKY here and below means the system does not restart the service after
            // killing it.
            return START_NOT_STICKY;
        }
        String label = intent.getStringExtra(AlarmReceiver.EXTRA_LABEL);
        if (label == null) label = "Alarm";
        String body = intent.getStringExtra(AlarmReceiver.EXTRA_BODY);
        if (body == null || body.isEmpty()) body = "Get up and scan your Labrīt! to stop the alarm.";

        // Info about this ring, reported to the webview.
        JSObject info = new JSObject();
        info.put("label", label);
        info.put("alarmId", intent.getLongExtra(AlarmReceiver.EXTRA_ALARM_ID, 0));
        info.put("key", intent.getStringExtra(AlarmReceiver.EXTRA_KEY));
        info.put("at", intent.getLongExtra(AlarmReceiver.EXTRA_AT, System.currentTimeMillis()));

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Android fixes a channel's sound, vibration and Do Not Disturb settings when it is
            // first created, and later calls with the same id leave them unchanged.
            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID, "Ringing alarm", NotificationManager.IMPORTANCE_HIGH);
            chan.setDescription("Shown while an alarm is ringing");
            chan.setSound(null, null); // we play our own looping sound
            chan.enableVibration(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Let the alarm notification through Do Not Disturb.
            chan.setBypassDnd(true);
            nm.createNotificationChannel(chan);
        }

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent launch = new Intent(this, MainActivity.class)
                .putExtra("talvinor_ring", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every ring.
        PendingIntent ringPi = PendingIntent.getActivity(this, 1, launch, pendingFlags);

        // Ongoing high-priority notification that opens the ringing Activity full screen.
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(label)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(ringPi)
                .setFullScreenIntent(ringPi, true)
                .setOngoing(true)
                .build();
        // startForeground comes before any sound setup, since a service started with
        // startForegroundService must reach it promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(FG_ID, notification);
        }

        // Releases the player of a ring already in progress before a new one starts.
        stopPlayer();

        // Use the device's default ALARM sound, falling back to the ringtone,
        // then the notification sound.
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(
                this, RingtoneManager.TYPE_ALARM);
        if (alarmUri == null) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (alarmUri == null) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // prepare() below is synchronous. Any failure during setup is logged and the player
            // released, while vibration still runs.
            mediaPlayer.setDataSource(this, alarmUri);
            mediaPlayer.setLooping(true);
            // Starts at 30% volume, and setVolume changes it later.
            mediaPlayer.setVolume(0.3f, 0.3f);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("TalvinorAlarm", "Could not play alarm sound", e);
            stopPlayer();
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Repeat index 0 loops the whole pattern: no delay, 800 ms on, 600 ms off, for a 1.4 s
            // cycle.
            long[] pattern = {0, 800, 600};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build());
        }

        // Start the ring loop from now.
        handler.removeCallbacksAndMessages(null);
        // Recorded before the loop is posted, so it reflects this ring even when it replaced
        // another.
        ringStartedAt = System.currentTimeMillis();
        handler.post(ringLoop);

        // Published last, once sound and vibration are set up.
        ringInfo = info;
        AlarmPlugin.emit("ring", info);
        return START_NOT_STICKY;
    }
}
