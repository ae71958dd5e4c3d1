package com.d2w.devild.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private int rx, tx;
    private MyService service;

    private void start() {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        service = Robolectric.buildService(MyService.class).create().get();
    }

    /** Moves the counters on by the given KB and runs the service for one second. */
    private void tick(int downKb, int upKb) {
        rx += downKb * 1024;
        tx += upKb * 1024;
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private SharedPreferences prefs(String name) {
        return service.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void startPostsNotificationAndShowsOverlay() {
        start();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(service.ll));
        assertEquals("0", service.tv.getText().toString());
        assertEquals("KB/s", service.tv1.getText().toString());
    }

    @Test
    public void withoutTrafficStatsAnAlertShowsAndNothingRuns() {
        // Robolectric's counters read UNSUPPORTED until a test sets them.
        service = Robolectric.buildService(MyService.class).create().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Your device does not support traffic stat monitoring.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        tick(50, 10);
        tick(50, 10);
        assertEquals("0", service.tv.getText().toString());
        assertTrue(prefs("id").getAll().isEmpty());
    }
}
