/*
 * Drives the whole app through RunApp's text steps and checks both what it printed and what the
 * Robolectric shadows recorded. The tests cover scheduling and rearming on boot, the test alarm,
 * alarm clocks versus the fallback, ringing and volume, the ring ending itself or being replaced,
 * permission answers, keyguard dismissal and the ring screen's flags. Each test launches a fresh
 * app in start. now is the device time right after launch, and only wait steps advance it.
 */
package com.talvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's jobs, through the plugin and the phone as the start ({@link RunApp}) joins them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAppTest {
    private static final int RING_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
    private final RunApp app = new RunApp();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    /**
     * Alarm times are offsets from now, so a wait of n seconds reaches an alarm set n seconds
     * ahead exactly.
     */
    private long now;

    @Before
    public void start() throws Exception {
        app.start();
        now = RunApp.now();
    }

    /**
     * Builds a schedule step with one alarm (id 7, key k7, body "Get up") plus the given label,
     * time and ring limit.
     */
    private String alarm(String label, long at, int maxMinutes) {
        return "schedule {\"alarms\": [{\"alarmId\": 7, \"key\": \"k7\", \"label\": \"" + label
                + "\", \"body\": \"Get up\", \"at\": " + at + "}], \"maxMinutes\": " + maxMinutes + "}";
    }

    @Test
    public void startLoadsThePluginWithNoRing() throws Exception {
        assertTrue(app.out.contains("started: TalvinorAlarm"));
        assertTrue(app.step("getRinging").contains("getRinging -> {\"ringing\":false}"));
    }

    @Test
    public void scheduleArmsFutureAlarmsReplacesTheLastAndBootArmsThemAgain() throws Exception {
        // Two future alarms and one a second in the past: only the future ones count, so scheduled
        // is 2 and the armed times are a then b.
        long a = now + 60_000, b = now + 120_000;
        List<String> out = app.step("schedule {\"alarms\": [{\"label\": \"A\", \"body\": \"Up\", \"alarmId\": 1,"
                + " \"key\": \"k1\", \"at\": " + a + "}, {\"at\": " + b + "}, {\"at\": " + (now - 1000) + "}]}");
        assertTrue(out.contains("schedule -> {\"scheduled\":2}"));
        assertTrue(out.contains("armed: [" + a + ", " + b + "]"));
        // peekNextScheduledAlarm returns the earliest alarm, a, whose broadcast must carry all
        // five extras.
        Intent fire = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.ACTION_FIRE, fire.getAction());
        assertEquals("A Up 1 k1 " + a, fire.getStringExtra("label") + " " + fire.getStringExtra("body") + " "
                + fire.getLongExtra("alarmId", 0) + " " + fire.getStringExtra("key") + " " + fire.getLongExtra("at", 0));
        // Scheduling only b replaces the pair. Boot clears AlarmManager, and the boot broadcast
        // rearms b from storage. An empty schedule leaves nothing armed.
        assertTrue(app.step(alarm("B", b, 5)).contains("armed: [" + b + "]"));
        assertTrue(app.step("boot").contains("armed: [" + b + "]"));
        List<String> none = app.step("schedule {}");
        assertTrue(none.contains("schedule -> {\"scheduled\":0}") && none.contains("armed: []"));
    }

    @Test
    public void testAlarmArmsOneAlarmSecondsAhead() throws Exception {
        // Without seconds the test alarm lands 10 000 ms ahead; with seconds 0 the test expects
        // 1000 ms, not now.
        assertTrue(app.step("testAlarm").contains("testAlarm -> {\"at\":" + (now + 10_000) + "}"));
        assertTrue(app.step("testAlarm {\"seconds\": 0}").contains("armed: [" + (now + 1000) + "]"));
    }

    @Test
    public void alarmsAreAlarmClocksUnlessExactAlarmsAreRefused() throws Exception {
        app.step("testAlarm");
        AlarmManager.AlarmClockInfo clock = alarms.peekNextScheduledAlarm().getAlarmClockInfo();
        assertEquals(MainActivity.class.getName(),
                shadowOf(clock.getShowIntent()).getSavedIntent().getComponent().getClassName());
        // With exact alarms refused, setExactAlarm falls back to a plain RTC_WAKEUP alarm with no
        // alarm clock info.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        app.step("testAlarm");
        ShadowAlarmManager.ScheduledAlarm fallback = alarms.peekNextScheduledAlarm();
        assertNull(fallback.getAlarmClockInfo());
        assertEquals(AlarmManager.RTC_WAKEUP, fallback.type);
    }

    @Test
    public void alarmRingsUntilStop() throws Exception {
        app.step(alarm("Wake", now + 2000, 15));
        // info leaves off the closing brace, so the getRinging check can append ringing:true to
        // the same fields.
        String info = "{\"label\":\"Wake\",\"alarmId\":7,\"key\":\"k7\",\"at\":" + (now + 2000);
        List<String> out = app.step("wait 2");
        assertTrue(out.contains("event ring -> " + info + "}"));
        assertTrue(out.contains("notification: Wake / Get up"));
        assertTrue(app.step("getRinging").contains("getRinging -> " + info + ",\"ringing\":true}"));
        MediaPlayer player = AlarmService.instance.mediaPlayer;
        assertTrue(player.isPlaying() && player.isLooping());
        // The ring starts at volume 0.3; a requested volume of 2 is expected to read back as 1.0
        // on the right channel.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0f);
        assertTrue(shadowOf(AlarmService.instance.vibrator).isVibrating());

        assertTrue(app.step("setVolume {\"volume\": 2}").contains("setVolume -> {\"ringing\":true}"));
        assertEquals(1.0f, shadowOf(player).getRightVolume(), 0f);
        // setVolume without a volume is rejected, while after stop it still resolves, reporting
        // ringing false.
        assertTrue(app.step("setVolume {}").contains("setVolume rejected: volume is required"));

        assertTrue(app.step("stop").contains("event stopped -> " + info + "}"));
        assertNull(AlarmService.instance);
        assertTrue(app.step("setVolume {\"volume\": 0.5}").contains("setVolume -> {\"ringing\":false}"));
    }

    @Test
    public void ringEndsItselfAfterMaxMinutes() throws Exception {
        app.step(alarm("Wake", now + 1000, 1));
        // Ringing begins at the one-second mark. After 59 more seconds it has rung 59 000 ms,
        // under the 60 000 ms limit, and the next second reaches the limit.
        app.step("wait 1");
        assertFalse(app.step("wait 59").toString().contains("event stopped"));
        assertTrue(app.step("wait 1").toString().contains("event stopped -> {\"label\":\"Wake\""));
        assertTrue(app.step("getRinging").contains("getRinging -> {\"ringing\":false}"));
    }

    @Test
    public void newAlarmReplacesTheRing() throws Exception {
        // A second alarm firing during a ring goes to the running service: the first player stops,
        // no stopped event is sent, and getRinging reports the new label.
        app.step("testAlarm {\"seconds\": 1}");
        app.step("wait 1");
        MediaPlayer first = AlarmService.instance.mediaPlayer;
        app.step(alarm("Second", now + 3000, 15));
        List<String> out = app.step("wait 2");
        assertTrue(out.contains("notification: Second / Get up"));
        assertFalse(out.toString().contains("event stopped"));
        assertFalse(first.isPlaying());
        assertTrue(app.step("getRinging").toString().contains("\"label\":\"Second\""));
    }

    @Test
    public void ensurePermissionResolvesTheAnswer() throws Exception {
        // Each ensurePermission call stays open until the next grant or deny step answers the
        // dialog.
        app.step("ensurePermission");
        assertTrue(app.step("deny").contains("ensurePermission -> {\"granted\":false}"));
        app.step("ensurePermission");
        assertTrue(app.step("grant").contains("ensurePermission -> {\"granted\":true}"));
    }

    @Test
    public void unlockDismissesTheKeyguardWhileLocked() throws Exception {
        // RunApp's Keyguard shadow unlocks on a dismissal request, so "keyguard locked: false"
        // shows that unlock asked for one.
        app.step("lock");
        assertTrue(app.step("unlock").contains("keyguard locked: false"));
    }

    @Test
    public void ringScreenShowsOverTheLockScreenUntilStop() throws Exception {
        app.step("testAlarm {\"seconds\": 1}");
        assertTrue(app.step("wait 1").contains("over lock screen: true"));
        assertEquals(RING_FLAGS, app.activity.get().getWindow().getAttributes().flags & RING_FLAGS);
        assertTrue(app.step("stop").contains("over lock screen: false"));
        assertEquals(0, app.activity.get().getWindow().getAttributes().flags & RING_FLAGS);
    }
}
