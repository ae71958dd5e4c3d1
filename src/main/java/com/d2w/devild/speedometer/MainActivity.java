/*
 * Decides what a launch does. Below Android M, or once overlays are allowed, the activity starts
 * MyService. Otherwise it opens the system overlay-permission screen for this package, and the
 * service is not started on that path.
 */
package com.d2w.devild.speedometer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher's start. Asks for the overlay permission where the system wants it, otherwise
 * starts MyService, then closes.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // canDrawOverlays exists only from API 23, so the version check must short-circuit first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else {
            startService(new Intent(this, MyService.class));
        }
        // Both branches finish, so the activity never stays on screen.
        finish();
    }
}
