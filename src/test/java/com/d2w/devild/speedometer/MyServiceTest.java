/*
 * Robolectric tests that drive MyService through its one-second cycle. start() seeds the shadowed
 * traffic counters from rx and tx and creates the service. Each tick() then advances those
 * counters and runs the main looper until a new notification appears. Assertions read the overlay
 * views ll, tv and tv1, the notification with id 1, and the "id" and "colr" preferences: "id"
 * holds the service's outputs and "colr" its command input. Every helper uses the service field,
 * so start() must come before tick(), prefs() or notification().
 */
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
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Cumulative byte counters, as a device reports them. They are kept for the whole test, so
     * each tick sets running totals rather than deltas.
     */
    private int rx, tx;
    private MyService service;

    /**
     * The counters are set before create(), because the tests expect create to take its baseline
     * from them; without them the service takes the unsupported path of the last test.
     */
    private void start() {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        service = Robolectric.buildService(MyService.class).create().get();
    }

    /**
     * Moves the counters on by the given KB and runs the service's next one-second cycle, which
     * ends with a new notification. The cycle is timed by the real clock, the looper by its own.
     */
    private void tick(int downKb, int upKb) {
        // KB to bytes: tick(50, 10) adds 51200 bytes received and 10240 sent.
        rx += downKb * 1024;
        tx += upKb * 1024;
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Notification shown = notification();
        // This compares notification objects by identity. It also stops when nothing is scheduled,
        // so after onDestroy tick() returns instead of looping forever.
        while (notification() == shown && !looper.getNextScheduledTaskTime().isZero()) {
            looper.runToNextTask();
        }
    }

    private SharedPreferences prefs(String name) {
        return service.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Id 1 is the id the start test expects for the foreground notification.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String text() {
        return notification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startPostsNotificationAndShowsOverlay() {
        start();
        // At create, before any tick, the service is expected to be in the foreground with id 1
        // and ll to be in the window manager.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(service.ll));
        assertEquals("0", service.tv.getText().toString());
        assertEquals("KB/s", service.tv1.getText().toString());
    }

    @Test
    public void tickBelow1024ShowsKilobytes() {
        start();
        // 50 KB down and 10 KB up in one second: the overlay shows their sum, 60, while the
        // notification and "id" keep each direction. The day total of 60 KB is expected as "0 MB"
        // in the text but "Today: 0.1MB" in prefs, so the two round differently.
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
        // Every pixel is checked for an exact match, and one match is enough, so blended edge
        // pixels don't affect the result.
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                found += icon.getPixel(x, y) == dark ? 1 : 0;
            }
        }
        assertTrue(found > 0);
    }

    @Test
    public void tickFrom1024ShowsMegabytesInAccent() {
        start();
        // 1536 + 512 = 2048 KB/s, which is at least 1024, so it shows as 2 MB/s with the unit in
        // colorAccent.
        tick(1536, 512);
        assertEquals("2", service.tv.getText().toString());
        assertEquals("MB/s", service.tv1.getText().toString());
        assertEquals(service.getResources().getColor(R.color.colorAccent), service.tv1.getCurrentTextColor());
    }

    @Test
    public void notificationLabelsEachDirectionInItsUnit() {
        start();
        // No unit is hard-coded here. For mixed and matching units alike, the notification text
        // must start with the same down and up strings the service stored in "id".
        int[][] rates = {{2048, 1536}, {2048, 512}, {512, 2048}};
        for (int[] rate : rates) {
            tick(rate[0], rate[1]);
            SharedPreferences id = prefs("id");
            String expected = "Down=" + id.getString("down", null) + "  Up=" + id.getString("up", null) + "  ";
            assertTrue(text() + " against " + expected, text().startsWith(expected));
        }
    }

    @Test
    public void titleFollowsTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a tick is expected to set the OFF title, leave the overlay at 0
        // and store no day total.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        tick(50, 10);
        assertEquals("Wifi/Data Connection is OFF", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wifi/Data Connection is OFF", prefs("id").getString("title", null));
        assertEquals("0", service.tv.getText().toString());
        assertFalse(prefs("id").contains("total"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-60);
        shadowOf((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Two cycles run before the check, so the test does not fix which cycle first shows the
        // Wi-Fi title.
        tick(50, 10);
        tick(50, 10);
        // The title uses the SSID as WifiInfo returns it, and the RSSI of -60 turned into a level
        // out of 100 by calculateSignalLevel.
        String title = "Connected Wifi: " + info.getSSID() + "[" + WifiManager.calculateSignalLevel(-60, 100) + "%]";
        assertEquals(title, prefs("id").getString("title", null));
        assertTrue(prefs("id").contains("total"));
    }

    /** Moves the default time zone so that the local time now is the given second of the day. */
    private static void clockAt(int secondOfDay) {
        long day = 86400000L;
        // The offset is the wanted local time minus now, wrapped into one day by floorMod and then
        // folded into ±12 hours so it fits an int raw offset. For example, 86398 aims at
        // 23:59:58.5 local, two seconds before midnight. The extra 500 ms keeps the target
        // mid-second, so setup time does not carry the clock into the next second.
        long offset = Math.floorMod(secondOfDay * 1000L + 500 - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    @Test
    public void dayEndStoresTheRecordThenResetsTheBaseline() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The counter starts at 1 MB, not 0, so "Today: 3MB" after a 3072 KB tick proves the
            // starting counter is subtracted.
            rx = 1048576;
            start();
            tick(3072, 0);
            assertEquals("Today: 3MB", prefs("id").getString("total", null));
            assertFalse(prefs("id").contains("prev"));
            clockAt(86398);
            // before and after bracket the millisecond within the second at which this cycle runs;
            // the timing check below uses them.
            int before = Calendar.getInstance().get(Calendar.MILLISECOND);
            tick(1024, 0);
            int after = Calendar.getInstance().get(Calendar.MILLISECOND);
            long ranAt = SystemClock.uptimeMillis();
            Calendar cal = Calendar.getInstance();
            String date = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
            // 3 MB earlier plus this tick's 1 MB gives 4 MB. The record line is the date and that
            // total, and the first record ends with the "No More Record Found!" tail.
            String record = date + "       Total Usage= 4 MB\nNo More Record Found!";
            assertEquals(record, prefs("id").getString("prev", null));
            assertEquals("Yesterday: 4MB", prefs("id").getString("yes", null));
            clockAt(86399);
            tick(1024, 0);
            // The next cycle starts as the clock's next second begins, so no second drifts past.
            long wait = SystemClock.uptimeMillis() - ranAt - 2;
            // If the next cycle starts at the next whole second, the wait lies between 1000 minus
            // after and 1000 minus before.
            assertTrue(wait + " after " + before + "-" + after + " ms", wait >= 1000 - after && wait <= 1000 - before);
            // Restoring the zone moves local time out of the day's last second.
            TimeZone.setDefault(zone);
            tick(2048, 0);
            // Only this tick's 2 MB counts, so the 1 MB ticks at the day end left nothing in the
            // new day's total.
            assertEquals("Today: 2MB", prefs("id").getString("total", null));

            // A restarted service adds its record to the stored history.
            service.onDestroy();
            start();
            tick(1024, 0);
            clockAt(86398);
            tick(1024, 0);
            // 1 MB plus 1 MB gives 2 MB, and its line is expected before the earlier record, so
            // the history is kept newest first.
            assertEquals(date + "       Total Usage= 2 MB\n" + record, prefs("id").getString("prev", null));
        } finally {
            // TimeZone.setDefault affects the whole JVM, so the zone is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stopRemovesTheOverlayAndEndsTheCycle() {
        start();
        tick(50, 10);
        service.onDestroy();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(service.ll));
        Notification shown = notification();
        // The looper is empty after onDestroy, so tick() returns without a cycle. The unchanged
        // notification object, overlay and prefs show that the 500/100 KB counters were never
        // read.
        tick(500, 100);
        assertSame(shown, notification());
        assertEquals("60", service.tv.getText().toString());
        assertEquals("50 KB/s", prefs("id").getString("down", null));
    }

    private void setColr(String key, int code) {
        // commit writes synchronously, so the code is in place before the next cycle reads "colr".
        prefs("colr").edit().putInt(key, code).commit();
    }

    @Test
    public void textColourCodesColourBothTexts() {
        start();
        // Code 2 turns both texts blue. 5000 is expected to leave the colour as it was, and 111 to
        // make both texts transparent.
        setColr("setcol", 2);
        tick(50, 10);
        int blue = service.getResources().getColor(R.color.blue);
        assertEquals(blue, service.tv.getCurrentTextColor());
        assertEquals(blue, service.tv1.getCurrentTextColor());
        setColr("setcol", 5000);
        tick(50, 10);
        assertEquals(blue, service.tv.getCurrentTextColor());
        setColr("setcol", 111);
        tick(50, 10);
        assertEquals(Color.TRANSPARENT, service.tv.getCurrentTextColor());
        assertEquals(Color.TRANSPARENT, service.tv1.getCurrentTextColor());
    }

    @Test
    public void backgroundCodesColourHideAndShowTheOverlay() {
        start();
        // Background codes: 3 gives cyan, 22 a bitmap background, 420 hides ll, and 421 shows it
        // again with a bitmap background.
        setColr("setcolbg", 3);
        tick(50, 10);
        assertEquals(service.getResources().getColor(R.color.cyan), ((ColorDrawable) service.ll.getBackground()).getColor());
        setColr("setcolbg", 22);
        tick(50, 10);
        assertTrue(service.ll.getBackground() instanceof BitmapDrawable);
        setColr("setcolbg", 420);
        tick(50, 10);
        assertEquals(View.GONE, service.ll.getVisibility());
        setColr("setcolbg", 421);
        tick(50, 10);
        assertEquals(View.VISIBLE, service.ll.getVisibility());
        assertTrue(service.ll.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void adCodesShowOrLoadAnInterstitial() throws Exception {
        start();
        // Reflection reaches the private ad field, so the test can swap in an ad whose loaded
        // state it knows.
        Field field = MyService.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        // A code the ad can't act on stays in "colr", and a handled code is replaced by 1001. With
        // the service's own ad, 430 stays while 431 is handled and leaves the ad loaded. With a
        // fresh, unloaded ad the outcomes swap: 431 stays, and 430 loads the ad and is replaced.
        setColr("setcolbg", 430);
        tick(50, 10);
        assertEquals(430, prefs("colr").getInt("setcolbg", 0));
        setColr("setcolbg", 431);
        tick(50, 10);
        assertEquals(1001, prefs("colr").getInt("setcolbg", 0));
        assertTrue(((InterstitialAd) field.get(service)).isLoaded());

        InterstitialAd none = new InterstitialAd(service);
        field.set(service, none);
        setColr("setcolbg", 431);
        tick(50, 10);
        assertEquals(431, prefs("colr").getInt("setcolbg", 0));
        setColr("setcolbg", 430);
        tick(50, 10);
        assertTrue(none.isLoaded());
        assertEquals(1001, prefs("colr").getInt("setcolbg", 0));
    }

    @Test
    public void dragCentresTheOverlayUnderTheFinger() {
        start();
        // The drag is expected to centre ll on the pointer: moving to (400, 450) sets x to 400
        // minus half the width and y to 450 minus half the height. Down and move are consumed; up
        // is not, and it leaves the same params object in place.
        assertTrue(service.ll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 250, 0)));
        assertTrue(service.ll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 450, 0)));
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) service.ll.getLayoutParams();
        assertEquals(400 - service.ll.getWidth() / 2, moved.x);
        assertEquals(450 - service.ll.getHeight() / 2, moved.y);
        assertFalse(service.ll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        assertSame(moved, service.ll.getLayoutParams());
    }

    @Test
    public void notificationOpensMainActivity() {
        start();
        // The notification's content intent is expected to target MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutTrafficStatsAnAlertShowsAndNothingRuns() {
        // Robolectric's counters read UNSUPPORTED until a test sets them.
        service = Robolectric.buildService(MyService.class).create().get();
        // The alert is expected at create. Afterwards the looper has nothing scheduled, so each
        // tick returns at once: tv stays 0 and "id" stays empty.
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
