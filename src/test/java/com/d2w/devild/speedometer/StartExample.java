/*
 * Links the app's two entry points as a device would. The service intent that MainActivity sends
 * is passed to buildService, so MyService gets exactly that intent through create and
 * onStartCommand. The loop then prints one line per cycle, using the notification that ended that
 * cycle.
 */
package com.d2w.devild.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Runs the app with Robolectric as the device: the launcher opens MainActivity, the service it asks
 * for is started, and each second the network counters move by -Ddown and -Dup KB, for -Dseconds.
 * Run with: mvn -q test -Dtest=StartExample -Ddown=2048 -Dup=300
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        // KB per second from system properties. The defaults of 50 and 10 match the tick
        // MyServiceTest uses most.
        int down = Integer.getInteger("down", 50), up = Integer.getInteger("up", 10);
        int rx = 0, tx = 0;
        // Set before the activity runs, so the service's create sees supported counters rather
        // than the unsupported path.
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        // Permission on, so MainActivity starts the service; otherwise it opens settings and
        // started is null.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int second = 1; second <= Integer.getInteger("seconds", 5); second++) {
            ShadowTrafficStats.setTotalRxBytes(rx += down * 1024);
            ShadowTrafficStats.setTotalTxBytes(tx += up * 1024);
            // One cycle of the service: it is timed by the real clock, the looper by its own.
            Notification shown = shadowOf(notifications).getNotification(1), notification = shown;
            // Unlike tick() in MyServiceTest, nothing stops this loop when the looper is empty, so
            // it relies on the service posting a new notification every cycle.
            while (notification == shown) {
                shadowOf(Looper.getMainLooper()).runToNextTask();
                notification = shadowOf(notifications).getNotification(1);
            }
            // One line per second: the overlay's number and unit beside the notification's title
            // and text.
            System.out.println(second + "s  overlay: " + service.tv.getText() + " " + service.tv1.getText()
                    + "  notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
