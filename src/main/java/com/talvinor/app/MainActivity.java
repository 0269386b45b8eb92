/*
 * Hosts the Capacitor bridge with AlarmPlugin registered, and turns the window into a ring screen.
 * Whether the Activity is launched or reused, an Intent carrying the boolean extra talvinor_ring
 * makes setRinging add the show-when-locked and turn-screen-on window flags. Any caller can pass
 * false to clear them again.
 */
package com.talvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/** The app's Activity: Capacitor's bridge with {@link AlarmPlugin}, and the ring screen. */
public class MainActivity extends BridgeActivity {
    private static final int RING_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the bridge loads it.
        registerPlugin(AlarmPlugin.class);
        super.onCreate(savedInstanceState);
        // A ring notification that launches the Activity fresh arrives here rather than in
        // onNewIntent, so both paths check the Intent.
        showRing(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showRing(intent);
    }

    /** The ring notification opens this Activity with the extra talvinor_ring. */
    private void showRing(Intent intent) {
        if (intent != null && intent.getBooleanExtra("talvinor_ring", false)) setRinging(true);
    }

    /** While ringing, show over the lock screen and turn the screen on; false undoes both. */
    public void setRinging(boolean ringing) {
        // The window flags work on every supported version (the Activity methods need API 27).
        if (ringing) getWindow().addFlags(RING_FLAGS);
        else getWindow().clearFlags(RING_FLAGS);
    }
}
