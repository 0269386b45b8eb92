/*
 * Runs the real MainActivity under Robolectric and plays both the web page and the phone. Each
 * text step becomes one of: a plugin call through the Bridge, a clock advance, a permission
 * answer, a keyguard lock or a reboot. Everything the app sends back is printed into out. After
 * every step, phone() idles the looper, starts and stops AlarmService, delivers its full-screen
 * intent to MainActivity, and reports changed window flags and keyguard state. schedule, testAlarm
 * and boot steps also print the sorted armed times. start must run before any step.
 */
package com.talvinor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: {@code mvn -q test -Dtest=RunApp -Dsteps=FILE} launches MainActivity under Robolectric
 * as the launcher does, then plays the web page and the phone from the steps in FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /** Everything printed so far; the tests read it. */
    public final List<String> out = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    private final KeyguardManager keyguard =
            (KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE);
    /**
     * Package-private so AlarmAppTest can read the Activity's window flags.
     */
    ActivityController<MainActivity> activity;
    private ServiceController<AlarmService> service;
    private Bridge bridge;
    private WebPage page;
    /**
     * Gives each PluginCall a fresh callback id; phone also passes it as the service's start id.
     */
    private int callbacks;
    /**
     * overLockScreen and locked hold the last printed state, so only changes are printed.
     */
    private boolean overLockScreen;
    private boolean locked;

    /** Plays the steps file named by -Dsteps. */
    @Test
    public void run() throws Exception {
        start();
        // The steps property must be set; blank lines are skipped and each line is trimmed.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (!line.isBlank()) step(line.trim());
        }
    }

    /** Launches the app, as the launcher does, on a phone with a default alarm sound. */
    public void start() throws Exception {
        // The app reads the device's clock; it starts at the real time, and only wait moves it.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the manifest asks for USE_EXACT_ALARM
        Uri sound = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, sound.toString());
        // Registers the alarm sound with a 30 000 ms length so the shadow MediaPlayer can load
        // that URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        bridge = activity.get().getBridge();
        // Without the plugin, nothing is printed and no page or listeners are set up.
        if (bridge.getPlugin("TalvinorAlarm") == null) return;
        print("started: TalvinorAlarm");
        page = new WebPage();
        // The page listens for ring and stopped from the start; those events come back under the
        // addListener calls.
        for (String event : new String[] {"ring", "stopped"}) {
            call("addListener", new JSObject().put("eventName", event));
        }
    }

    /** Plays one step and returns what it printed. */
    public List<String> step(String step) throws Exception {
        int from = out.size();
        print("> " + step);
        // The first word picks the action; the rest, if any, is the JSON argument of a plugin
        // call.
        String[] words = step.split(" ", 2);
        switch (words[0]) {
            case "wait":
                // Time moves one second at a time, with due alarms fired and the phone run after
                // each, so the ring and its ticker see every second.
                for (int s = Integer.parseInt(words[1]); s > 0; s--) {
                    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                    fireAlarms();
                    phone();
                }
                break;
            case "grant":
            case "deny":
                answerPermission(words[0].equals("grant"));
                break;
            case "lock":
                shadowOf(keyguard).setKeyguardLocked(true);
                break;
            case "boot":
                // A reboot forgets every alarm; the app gets BOOT_COMPLETED to arm them again.
                alarms.cancelAll();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            default:
                // Any other word is taken as a plugin method name; malformed JSON throws
                // JSONException out of step.
                call(words[0], words.length > 1 ? new JSObject(words[1]) : new JSObject());
        }
        phone();
        if (words[0].equals("schedule") || words[0].equals("testAlarm") || words[0].equals("boot")) {
            List<Long> at = new ArrayList<>();
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) at.add(a.triggerAtTime);
            at.sort(null);
            print("armed: " + at);
        }
        // A copy of only this step's lines, starting with the echoed step.
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** The web page calls TalvinorAlarm's method through the Bridge, by name. */
    private void call(String method, JSObject data) throws Exception {
        bridge.callPluginMethod("TalvinorAlarm", method,
                new PluginCall(page, "TalvinorAlarm", String.valueOf(++callbacks), method, data));
        settle();
    }

    /** Runs the main looper until Capacitor's plugin thread has done what was posted to it. */
    private void settle() throws Exception {
        // The latch task is posted to the plugin thread after the call's work, so it runs only
        // once that work is done. Idling the main looper while waiting lets main-thread tasks
        // posted meanwhile run, and the final idle catches what was posted just before the latch
        // fell.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.await(10, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires, as the phone does, every alarm whose time has come. */
    private void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Due means at or before the time the device clock now reads.
            if (a.triggerAtTime <= now()) shadowOf(alarms).fireAlarm(a);
        }
    }

    /** The phone answers the open permission dialog, as the system does. */
    private void answerPermission(boolean grant) throws Exception {
        ShadowActivity act = shadowOf(activity.get());
        ShadowActivity.IntentForResult dialog = act.getNextStartedActivityForResult();
        // With no dialog open, a grant or deny does nothing and the call stays pending.
        if (dialog == null) return;
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The app's permission state is changed too, so later permission checks agree with the
        // delivered result.
        if (grant) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        act.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** The device's clock, which the app reads (test classes are left uninstrumented). */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** The phone starts and stops the services the app asks for, and shows the Activities it opens. */
    private void phone() throws Exception {
        // Repeats until a pass finds nothing to do, since each stopped service, started service or
        // opened Activity can lead the app to ask for more.
        for (boolean busy = true; busy; ) {
            settle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) busy |= destroyService();
            // The shadow only records stopSelf; destroying the service here is what actually ends
            // it.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) busy |= destroyService();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only one AlarmService exists at a time: a later start reuses it, which is how a
                // new alarm reaches the running ring.
                if (service == null) service = Robolectric.buildService(AlarmService.class, intent).create();
                service.withIntent(intent).startCommand(0, callbacks);
                Notification note = shadowOf(service.get()).getLastForegroundNotification();
                print("notification: " + note.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + note.extras.getString(Notification.EXTRA_TEXT));
                // Sending the full-screen intent opens MainActivity, which the loop below then
                // delivers.
                note.fullScreenIntent.send(); // the phone shows the ring screen
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Only intents for MainActivity are delivered, through newIntent so that
                // onNewIntent runs.
                if (intent.getComponent() == null
                        || !intent.getComponent().getClassName().equals(MainActivity.class.getName())) continue;
                activity.newIntent(intent);
                busy = true;
            }
        }
        int flags = activity.get().getWindow().getAttributes().flags;
        boolean over = (flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
        // For example, "over lock screen: true" prints once when a ring starts, and false once
        // after stop.
        if (over != overLockScreen) print("over lock screen: " + (overLockScreen = over));
        if (keyguard.isKeyguardLocked() != locked) print("keyguard locked: " + (locked = !locked));
    }

    private boolean destroyService() {
        // Reports whether a service was destroyed, which keeps phone's loop going.
        if (service == null) return false;
        service.destroy();
        service = null;
        return true;
    }

    /**
     * Synchronized so lines from the page's handler and the test thread never interleave in out.
     */
    private synchronized void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** The web page: what the bridge sends back to it is printed as the page receives it. */
    private class WebPage extends MessageHandler {
        WebPage() {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult result, PluginResult error) {
            String method = call.getMethodName();
            try {
                // Rejections print the error's message, addListener results are printed as events
                // with their name, and other results as method -> result, or {} for an empty
                // resolve.
                if (error != null) print(method + " rejected: " + new JSObject(error.toString()).getString("message"));
                else if (method.equals("addListener")) print("event " + call.getString("eventName") + " -> " + result);
                else print(method + " -> " + (result != null ? result : "{}"));
            } catch (JSONException e) {
                // An error that is not a JSON object fails the run.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The phone's keyguard, with no PIN: a dismissal asked for while it is locked unlocks it. */
    @Implements(KeyguardManager.class)
    public static class Keyguard extends ShadowKeyguardManager {
        @Implementation
        @Override
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            // The shadow records the request first; then, with no PIN, a locked keyguard unlocks
            // at once.
            super.requestDismissKeyguard(activity, callback);
            if (isKeyguardLocked()) setKeyguardLocked(false);
        }
    }
}
