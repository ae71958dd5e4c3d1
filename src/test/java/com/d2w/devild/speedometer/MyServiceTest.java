package com.d2w.devild.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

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

    private Notification notification() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String text() {
        return notification().extras.getString(Notification.EXTRA_TEXT);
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
    public void tickBelow1024ShowsKilobytes() {
        start();
        tick(50, 10);
        assertEquals("60", service.tv.getText().toString());
        assertEquals("KB/s", service.tv1.getText().toString());
        assertEquals("Connected Mobile Data", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Down=50 KB/s  Up=10 KB/s  0 MB", text());
        SharedPreferences id = prefs("id");
        assertEquals("10 KB/s", id.getString("up", null));
        assertEquals("50 KB/s", id.getString("down", null));
        assertEquals("Connected Mobile Data", id.getString("title", null));
        assertEquals("Today: 0.1MB", id.getString("total", null));
        // The icon text is drawn in colorPrimaryDark itself, not in its resource id.
        Bitmap icon = ((BitmapDrawable) notification().getLargeIcon().loadDrawable(service)).getBitmap();
        int dark = service.getResources().getColor(R.color.colorPrimaryDark), found = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                found += icon.getPixel(x, y) == dark ? 1 : 0;
            }
        }
        assertTrue(found > 0);
    }

    @Test
    public void notificationLabelsEachDirectionInItsUnit() {
        start();
        int[][] rates = {{2048, 1536}, {2048, 512}, {512, 2048}};
        for (int[] rate : rates) {
            tick(rate[0], rate[1]);
            SharedPreferences id = prefs("id");
            String expected = "Down=" + id.getString("down", null) + "  Up=" + id.getString("up", null) + "  ";
            assertTrue(text() + " against " + expected, text().startsWith(expected));
        }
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
