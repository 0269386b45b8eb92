/*
 * Bridges the webview to the native alarm pieces. schedule saves the alarm list and the ring limit
 * in shared preferences, then has AlarmScheduler arm them; testAlarm arms a single broadcast to
 * AlarmReceiver. getRinging, setVolume and stop read or act on the static AlarmService.instance
 * and ringInfo, which the service sets while ringing. load stores this plugin in a static field so
 * the service can call emit to push "ring" and "stopped" events; until load has run, emitted
 * events are dropped.
 */
package com.talvinor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import unnamed.AlarmScheduler;
import unnamed.VolumeSetter;

@CapacitorPlugin(
    name = "TalvinorAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class AlarmPlugin extends Plugin {
    /** Loaded plugin instance, used by {@link #emit}. */
    private static AlarmPlugin instance;

    /** Emit an event to the webview if this app process has the plugin loaded. */
    public static void emit(String event, JSObject data) {
        // The field is read once into a local so the null check and the call use the same
        // reference.
        AlarmPlugin p = instance;
        // The true argument asks Capacitor to keep the event until a listener consumes it.
        if (p != null) p.notifyListeners(event, data, true);
    }

    @Override
    public void load() {
        instance = this;
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        resolveGranted(call);
    }

    private void resolveGranted(PluginCall call) {
        JSObject ret = new JSObject();
        // Below Android 13 there is no runtime notification permission, so granted is true
        // whatever the state reports.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED;
        ret.put("granted", granted);
        call.resolve(ret);
    }

    /** Request notification permission (Android 13+). Resolves { granted }. */
    @PluginMethod
    public void ensurePermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The result arrives in permissionCallback by name, so this string must match that
            // method's name.
            requestPermissionForAlias("notifications", call, "permissionCallback");
        } else {
            resolveGranted(call);
        }
    }

    /** Is an alarm ringing right now, and which? */
    @PluginMethod
    public void getRinging(PluginCall call) {
        // A null snapshot means nothing is ringing, and the reply then carries only ringing false;
        // optLong gives 0 for a missing id or time.
        JSObject info = AlarmService.ringInfo;
        JSObject ret = new JSObject();
        if (info != null) {
            ret.put("label", info.getString("label"));
            ret.put("alarmId", info.optLong("alarmId"));
            ret.put("key", info.getString("key"));
            ret.put("at", info.optLong("at"));
        }
        ret.put("ringing", info != null);
        call.resolve(ret);
    }

    /** Stop the ringing alarm and its Activity. */
    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, AlarmService.class));
        Activity act = getActivity();
        if (act instanceof MainActivity) {
            // setRinging runs on the UI thread, and only when the current activity is
            // MainActivity.
            act.runOnUiThread(() -> ((MainActivity) act).setRinging(false));
        }
        call.resolve();
    }

    /** Schedule a test alarm N seconds from now. */
    @PluginMethod
    public void testAlarm(PluginCall call) {
        // A missing value gives 10 seconds, so the alarm is 10000 ms ahead; 0 or negative input is
        // raised to 1.
        int seconds = Math.max(1, call.getInt("seconds", 10));
        // The 1000L keeps the multiplication in long arithmetic, so a large seconds value cannot
        // overflow int.
        long triggerAt = seconds * 1000L + System.currentTimeMillis();
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager nothing is armed, yet the call still resolves with the computed
        // time.
        if (am != null) {
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx,
                    999, // fixed request code: re-testing replaces the pending one
                    new Intent(ctx, AlarmReceiver.class)
                            .setAction(AlarmReceiver.ACTION_FIRE)
                            .putExtra(AlarmReceiver.EXTRA_LABEL, "Test alarm")
                            .putExtra(AlarmReceiver.EXTRA_BODY, "Test: scan your Labrīt! to stop the alarm.")
                            .putExtra(AlarmReceiver.EXTRA_ALARM_ID, 0L)
                            .putExtra(AlarmReceiver.EXTRA_KEY, "")
                            .putExtra(AlarmReceiver.EXTRA_AT, triggerAt),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmScheduler.setExactAlarm(ctx, am, triggerAt, pi);
            Log.i("TalvinorAlarm", "Test alarm set for " + triggerAt);
        }
        JSObject ret = new JSObject();
        ret.put("at", triggerAt);
        call.resolve(ret);
    }

    /** Apply a volume change to the currently-ringing alarm. */
    @PluginMethod
    public void setVolume(PluginCall call) {
        Double volume = null;
        // The number may arrive as Double, Float or Integer; any other type leaves volume null and
        // the call is rejected.
        Object raw = call.getData().opt("volume");
        if (raw instanceof Double) volume = (Double) raw;
        else if (raw instanceof Float) volume = ((Float) raw).doubleValue();
        else if (raw instanceof Integer) volume = ((Integer) raw).doubleValue();
        if (volume == null) {
            call.reject("volume is required", null, null);
            return;
        }
        JSObject ret = new JSObject();
        AlarmService svc = AlarmService.instance;
        boolean ringing;
        if (svc == null) {
            ringing = false;
        } else {
            // The value is clamped to 0.05..1.0: 1.7 becomes 1.0 and 0 becomes 0.05, so the volume
            // never reaches zero.
            float v = Math.max(0.05f, Math.min(1.0f, volume.floatValue()));
            // The change is posted to the service's main-looper handler, the same handler that
            // runs ringLoop.
            svc.handler.post(new VolumeSetter(svc, v));
            // Here true only means that a service instance exists.
            ringing = true;
        }
        ret.put("ringing", ringing);
        call.resolve(ret);
    }

    /** Ask the system to dismiss the keyguard while the device is locked. */
    @PluginMethod
    public void unlock(PluginCall call) {
        Activity act = getActivity();
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // The dismissal is requested only while the keyguard is locked; the call resolves at once
        // either way.
        if (act != null && km != null && km.isKeyguardLocked()) {
            act.runOnUiThread(() -> km.requestDismissKeyguard(act, null));
        }
        call.resolve();
    }

    /** Store alarms + max ring duration natively and (re)schedule them. */
    @PluginMethod
    public void schedule(PluginCall call) {
        // Missing arguments default to an empty list and 15 minutes.
        JSArray alarms = call.getArray("alarms", new JSArray());
        int maxMinutes = call.getInt("maxMinutes", 15);
        Context ctx = getContext();
        // apply writes to disk later but updates the in-memory preferences immediately, so a read
        // right after sees the new values.
        ctx.getSharedPreferences("talvinor_alarms", Context.MODE_PRIVATE)
                .edit()
                .putString("items", alarms.toString())
                .putInt("maxMinutes", maxMinutes)
                .apply();
        // The count AlarmScheduler returns is passed back as scheduled.
        int scheduled = AlarmScheduler.scheduleAll(ctx);
        JSObject ret = new JSObject();
        ret.put("scheduled", scheduled);
        call.resolve(ret);
    }
}
