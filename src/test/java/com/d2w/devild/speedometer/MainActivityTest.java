/*
 * Robolectric tests for MainActivity's launch choice. With the shadowed overlay permission off,
 * the activity must send the settings intent aimed at this package and start no service. With it
 * on, it must start MyService.
 */
package com.d2w.devild.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutOverlayPermissionAsksForItAndStartsNoService() {
        // Each test sets the flag itself, so neither result depends on the other test running
        // first.
        ShadowSettings.setCanDrawOverlays(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent asked = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The data is "package:" plus the application id, so this assertion changes if the package
        // name does.
        assertEquals("package:com.d2w.devild.speedometer", asked.getDataString());
        // Started services are recorded on the application's shadow, not the activity's, so the
        // check reads app.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withOverlayPermissionStartsTheService() {
        // With the permission granted, the else branch runs and only the service intent is
        // recorded.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }
}
