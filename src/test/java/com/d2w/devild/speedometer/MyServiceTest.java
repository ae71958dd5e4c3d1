package com.d2w.devild.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private int rx, tx;
    private MyService service;

    private void start() {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        service = Robolectric.buildService(MyService.class).create().get();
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
}
