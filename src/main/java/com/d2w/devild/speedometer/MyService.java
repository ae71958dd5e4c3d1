/*
 * Runs a foreground service that measures network traffic every second with TrafficStats and shows
 * the rate in two places: an ongoing notification and a draggable floating overlay. onCreate posts
 * mRateRunnable one second after start. It computes the per-interval rates and formatted strings,
 * then posts mUsageRunnable and mDisplayRunnable. mUsageRunnable advances the byte baselines,
 * keeps the daily total and history in the "id" preferences, and schedules the next tick.
 * mDisplayRunnable updates the notification and overlay and recolors them from codes stored in the
 * "colr" preferences. The fields are the shared state between these steps.
 */
package com.d2w.devild.speedometer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Started, not bound, service whose views, counters and strings are plain fields shared by the
 * runnables, the drag listener and the coloring methods.
 */
public class MyService extends Service {


    /**
     * mRateHandler carries the tick that starts each cycle, and the other two carry only the
     * follow-up runs posted from mRateRunnable, so clearing all three in onDestroy leaves nothing
     * scheduled.
     */
    private Handler mRateHandler = new Handler();
    private Handler mUsageHandler = new Handler();

    /**
     * Every startForeground and notify call uses this one id, so each update replaces the
     * foreground notification rather than adding another.
     */
    private static final int NOTIF_ID = 1;
    /**
     * Loaded in onCreate and reloaded whenever it is closed; bgcol loads or shows it when the
     * stored background code is 430 or 431.
     */
    private InterstitialAd mInterstitialAd;

    WindowManager wm;
    RelativeLayout ll;
    WindowManager.LayoutParams parameters;
    TextView tv, tv1;
    private Handler mDisplayHandler = new Handler();



    Calendar cal;
    /**
     * rxKB and txKB hold the received and sent kilobytes of the last interval. dayStartMB is the
     * combined byte total, in MB, from which "Today" is counted.
     */
    double txKB, rxKB, dayStartMB = 0;
    /**
     * Baseline byte totals for the current interval, moved forward by mUsageRunnable each second.
     * Because they are doubles, the subtractions in mRateRunnable produce doubles and the
     * divisions by 1024 keep fractions.
     */
    double mStartRX = 0, mStartTX = 0;
    /**
     * Preformatted strings written by mRateRunnable and read by mDisplayRunnable. The initial "0"
     * in iconKB is what startForeground draws before the first tick.
     */
    String iconKB = "0", overlayKB = "0", notifKB, kb = "KB/s";
    String main = "shared";
    String iconMB = "0", overlayMB = "0", notifMB = "0", title = "SpeedoMeter";
    /**
     * Mixed-unit notification texts: notifDownMB gives download in MB/s and upload in KB/s, and
     * notifUpMB gives the reverse.
     */
    String notifDownMB, notifUpMB;
    /**
     * total is rebuilt every second by mUsageRunnable. prev starts as a placeholder and becomes
     * the day-by-day history, newest first.
     */
    String total = "0 MB", prev = "No More Record Found!";
    /**
     * col and pref1 both open the "colr" file, which holds the color codes; usagePrefs opens "id",
     * where title, totals, history and rates are saved.
     */
    SharedPreferences col, pref1;
    SharedPreferences usagePrefs;
    /**
     * conn is 0 when there is no active network and 1 once a Wi-Fi SSID has been read. level is
     * the Wi-Fi signal on a 0 to 99 scale.
     */
    int conn, level;

    /**
     * Stays null until getCurrentSsid finds a non-empty SSID, and then keeps the last one read.
     */
    String ssid=null;
    /**
     * Color codes read from "colr". The default 1 means white text and a transparent background.
     */
    int coltx = 1, colbg = 1;


    /**
     * Records the traffic counters at construction. onCreate starts the one-second update loop, or
     * shows an alert and schedules nothing when the platform reports the counters as unsupported.
     */
    public MyService() {
        mStartRX = TrafficStats.getTotalRxBytes();
        mStartTX = TrafficStats.getTotalTxBytes();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws, so clients can only start and stop this service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {


        // Runs before the ad and overlay setup and draws iconKB, still "0", as the notification's
        // large icon.
        startForeground();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // One interstitial serves the whole service lifetime. The listener below requests a new ad
        // each time one is closed, so a later 431 code in bgcol has something to show.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });

        // Uses the totals captured in the constructor, so "Today" counts from service start until
        // the 23:59:59 reset. For example, 1048576 received plus 1048576 sent bytes give
        // dayStartMB = 2.0.
        dayStartMB = (mStartRX + mStartTX) / 1048576.0;


        int LAYOUT_FLAG;

        // From Android O on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE. The drag listener repeats the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // A dialog from a service has no window token, so it takes the overlay's window type.
        if (mStartRX == TrafficStats.UNSUPPORTED || mStartTX == TrafficStats.UNSUPPORTED) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            alert.setTitle("Uh Oh!");
            alert.setMessage("Your device does not support traffic stat monitoring.");
            AlertDialog dialog = alert.create();
            dialog.getWindow().setType(LAYOUT_FLAG);
            dialog.show();
        } else {
            // The first tick comes a second after the constructor captured the baselines, so the
            // first delta covers about one second of traffic.
            mRateHandler.postDelayed(mRateRunnable, 1000);
        }

        // A WRAP_CONTENT window that never takes focus, so key input keeps going to whatever is
        // underneath; FLAG_LAYOUT_IN_SCREEN places it against the whole screen.
        parameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

        // TOP|START makes the window's x and y offsets count from the top-left corner, which is
        // what the drag listener's absolute coordinates assume.
        parameters.gravity = Gravity.TOP | Gravity.START;
        ll = new RelativeLayout(this);
        ll.setBackgroundColor(Color.TRANSPARENT);
        ll.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        tv1 = new TextView(this);
        tv = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The ids only need to differ within this layout; lp1's BELOW rule uses tv's id to put the
        // unit label under the number.
        tv.setId(1);
        tv1.setId(2);
        tv.setLayoutParams(lp);
        tv1.setLayoutParams(lp1);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setTextColor(Color.WHITE);
        lp1.addRule(RelativeLayout.BELOW, tv.getId());
        // Margins are in pixels. tv gets 5 on top and left, and tv1 gets 8 at the bottom and 7 on
        // the left.
        lp.setMargins(5, 5, 1, 0);
        lp1.setMargins(7, 0, 1, 8);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tv.setGravity(Gravity.CENTER);
        tv1.setGravity(Gravity.CENTER);
        tv.setText("0");
        tv1.setText(kb);
        // setTextSize uses sp by default, so the number is 12sp and the unit 9sp.
        tv.setTextSize(12);
        tv1.setTextSize(9);
        // Each setGravity call replaces the whole value, so the later calls win and both views end
        // with START gravity.
        tv1.setGravity(Gravity.START);
        tv.setGravity(Gravity.TOP);
        tv.setGravity(Gravity.START);

        ll.addView(tv, lp);
        ll.addView(tv1, lp1);


        // The overlay appears as soon as it is added. wm and ll stay in fields so the drag
        // listener and onDestroy act on the same view.
        wm.addView(ll, parameters);
        ll.setOnTouchListener(new dragTouchListener());

        // Reads the network state once before the first tick, so conn, ssid and level are set when
        // mRateRunnable first builds the title.
        getCurrentSsid(getBaseContext());

    }

    /**
     * Stopping the service takes the overlay down and ends the update loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRateHandler.removeCallbacks(mRateRunnable);
        mUsageHandler.removeCallbacks(mUsageRunnable);
        mDisplayHandler.removeCallbacks(mDisplayRunnable);
        // The callbacks are removed first, so no pending run updates the views or schedules
        // another tick after the overlay is gone.
        wm.removeView(ll);
    }

    /**
     * Sets conn, ssid and level from the active network. With no active network, conn becomes 0.
     * With a connected network and a Wi-Fi manager, conn becomes 1 only if the Wi-Fi info has a
     * non-empty SSID. In every other case all three fields keep their previous values.
     * mRateRunnable treats the value "<unknown ssid>" as mobile data.
     */
    public void getCurrentSsid(Context context) {


            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (networkInfo == null ) {
                conn = 0;

        } else if (networkInfo.isConnected() && wifiManager != null) {
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
                conn = 1;
                // Maps the RSSI onto 100 levels, 0 to 99, which the title shows as a percentage.
                level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 100);

            }
        }
    }
    /**
     * Overload that calls Service.startForeground with empty title and text and a 35-pixel
     * rendering of iconKB as the icon.
     */
    private void startForeground() {
        startForeground(NOTIF_ID, getMyActivityNotification("", textAsBitmap(iconKB, 35, R.color.colorPrimaryDark), ""));
    }

    /**
     * Builds a new notification on every call instead of editing the old one. setOngoing(true)
     * keeps it from being swiped away, and tapping it opens MainActivity.
     */
    public Notification getMyActivityNotification(String text, Bitmap bitmap, String title) {


        Intent notificationIntent = new Intent(this, MainActivity.class);


        // Request code 0 and no flags, so every call resolves to the same PendingIntent for
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


        Notification.Builder builder = new Notification.Builder(this);
        builder
                .setContentTitle(title).setContentText(text).setLargeIcon(bitmap).setWhen(0)
                .setSmallIcon(R.drawable.icm)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        return builder.getNotification();
    }
    /**
     * Renders text into a bitmap sized to fit it. The width is the measured text width rounded,
     * the height runs from ascent to descent, and the text is drawn on the baseline so nothing is
     * clipped. textColor is a color resource id, not a color value. Callers always pass non-empty
     * text; an empty string would measure 0 wide, and createBitmap throws for a zero width.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(getResources().getColor(textColor));
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        // Example: an ascent of -28 and a descent of 7 give a baseline of 28 and a height of (int)
        // 35.5 = 35.
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }


    /**
     * Re-reads "setcol" on every call, so a code saved elsewhere shows within a second. Codes 1 to
     * 9 and 701 to 704 pick a color, 111 makes the number invisible, and any other code leaves the
     * current color.
     */
    public void tvcol() {



        col = getApplicationContext().getSharedPreferences("colr", Context.MODE_PRIVATE);
        coltx = col.getInt("setcol", 1);


        if (coltx == 2) {
            tv.setTextColor(this.getResources().getColor(R.color.blue));
        } else if (coltx == 3) {
            tv.setTextColor(this.getResources().getColor(R.color.cyan));
        } else if (coltx == 4) {
            tv.setTextColor(this.getResources().getColor(R.color.green));
        } else if (coltx == 5) {
            tv.setTextColor(this.getResources().getColor(R.color.yellow));
        } else if (coltx == 6) {
            tv.setTextColor(this.getResources().getColor(R.color.pink));
        } else if (coltx == 7) {
            tv.setTextColor(this.getResources().getColor(R.color.orange));
        } else if (coltx == 8) {
            tv.setTextColor(this.getResources().getColor(R.color.magenta));
        } else if (coltx == 9) {
            tv.setTextColor(Color.BLACK);
        } else if (coltx == 1) {
            tv.setTextColor(Color.WHITE);
        } else if (coltx == 701) {
            tv.setTextColor(this.getResources().getColor(R.color.purpled));
        } else if (coltx == 702) {
            tv.setTextColor(this.getResources().getColor(R.color.gold));
        } else if (coltx == 703) {
            tv.setTextColor(this.getResources().getColor(R.color.deepgreen));
        } else if (coltx == 704) {
            tv.setTextColor(this.getResources().getColor(R.color.deepred));
        }

        else if (coltx == 111) {
            tv.setTextColor(Color.TRANSPARENT);
        }
    }

    /**
     * Uses the same code table as tvcol, applied to the unit label, and overwrites the same coltx
     * field.
     */
    public void tv1col() {

        col = getApplicationContext().getSharedPreferences("colr", Context.MODE_PRIVATE);
        coltx = col.getInt("setcol", 1);


        if (coltx == 2) {
            tv1.setTextColor(this.getResources().getColor(R.color.blue));
        } else if (coltx == 3) {
            tv1.setTextColor(this.getResources().getColor(R.color.cyan));
        } else if (coltx == 4) {
            tv1.setTextColor(this.getResources().getColor(R.color.green));
        } else if (coltx == 5) {
            tv1.setTextColor(this.getResources().getColor(R.color.yellow));
        } else if (coltx == 6) {
            tv1.setTextColor(this.getResources().getColor(R.color.pink));
        } else if (coltx == 7) {
            tv1.setTextColor(this.getResources().getColor(R.color.orange));
        } else if (coltx == 8) {
            tv1.setTextColor(this.getResources().getColor(R.color.magenta));
        } else if (coltx == 9) {
            tv1.setTextColor(Color.BLACK);
        } else if (coltx == 1) {
            tv1.setTextColor(Color.WHITE);
        } else if (coltx == 701) {
            tv1.setTextColor(this.getResources().getColor(R.color.purpled));
        } else if (coltx == 702) {
            tv1.setTextColor(this.getResources().getColor(R.color.gold));
        } else if (coltx == 703) {
            tv1.setTextColor(this.getResources().getColor(R.color.deepgreen));
        } else if (coltx == 704) {
            tv1.setTextColor(this.getResources().getColor(R.color.deepred));
        }
        else if (coltx == 111) {
            tv1.setTextColor(Color.TRANSPARENT);
        }
    }
    /**
     * Maps "setcolbg" to the overlay background. Codes 1 to 10 and 777 to 780 set plain colors, 22
     * to 101 and 787 to 790 set drawables, 420 hides and 421 shows the overlay, and 430 and 431
     * act on the interstitial. Visibility set by 420 or 421 persists, because no other branch
     * changes it. Unmatched codes, 1001 among them, change nothing.
     */
    public void bgcol() {
        col = getApplicationContext().getSharedPreferences("colr", Context.MODE_PRIVATE);
        colbg = col.getInt("setcolbg", 1);


        if (colbg == 2) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.blue));
        } else if (colbg == 3) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.cyan));
        } else if (colbg == 4) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.green));
        } else if (colbg == 5) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.yellow));
        } else if (colbg == 6) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.pink));
        } else if (colbg == 7) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.orange));
        } else if (colbg == 8) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.magenta));
        } else if (colbg == 777) {
            ll.setBackgroundColor(this.getResources().getColor(R.color.purpled));
        } else if (colbg == 778){
            ll.setBackgroundColor(this.getResources().getColor(R.color.gold));
        }else if (colbg == 779){
            ll.setBackgroundColor(this.getResources().getColor(R.color.deepgreen));
        }else if (colbg == 780){
            ll.setBackgroundColor(this.getResources().getColor(R.color.deepred));
        }else if (colbg == 787){
            ll.setBackground(this.getResources().getDrawable(R.drawable.purpled));
        }else if (colbg == 788){
            ll.setBackground(this.getResources().getDrawable(R.drawable.gold));
        }else if (colbg == 789){
            ll.setBackground(this.getResources().getDrawable(R.drawable.deepgreen));
        }else if (colbg == 790){
            ll.setBackground(this.getResources().getDrawable(R.drawable.deepred));
        } else if (colbg == 9) {
            ll.setBackgroundColor(Color.BLACK);
        } else if (colbg == 10) {
            ll.setBackgroundColor(Color.WHITE);
        } else if (colbg == 1) {
            ll.setBackgroundColor(Color.TRANSPARENT);
        } else if (colbg == 22) {

            ll.setBackground(this.getResources().getDrawable(R.drawable.blue));

        } else if (colbg == 33) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.cyan));
        } else if (colbg == 44) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.green));
        } else if (colbg == 55) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.yellow));
        } else if (colbg == 66) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.magenta));
        } else if (colbg == 77) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.orange));
        } else if (colbg == 88) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.pink));
        } else if (colbg == 99) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.black));
        } else if (colbg == 101) {
            ll.setBackground(this.getResources().getDrawable(R.drawable.white));
        }
        else if (colbg == 420) {

            ll.setVisibility(View.GONE);

        }
        else if (colbg ==421){

            ll.setVisibility(View.VISIBLE);
        }
        else if (colbg == 430) {
            // Only when no ad is loaded does 430 request one and replace itself with 1001. If an
            // ad is already loaded, the code stays 430 and nothing happens on each tick.
            if (!mInterstitialAd.isLoaded()) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            pref1=getApplicationContext().getSharedPreferences("colr",MODE_PRIVATE);
            SharedPreferences.Editor editor = pref1.edit();
            editor.putInt("setcolbg", 1001);
            editor.apply();
        }}
        else if (colbg == 431 ){
            // 431 waits until an ad is loaded, then shows it and writes 1001 so it is shown once.
            // Until then the code stays 431 and is checked again on every display tick.
            if (mInterstitialAd.isLoaded()) {

                mInterstitialAd.show();

                pref1 = getApplicationContext().getSharedPreferences("colr", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref1.edit();
                editor.putInt("setcolbg", 1001);
                editor.apply();
            }

        }
    }
    /**
     * Runs about once a second. Because mUsageRunnable moves the start counters forward after each
     * run, the byte counts here cover one interval and so read as per-second rates. For example,
     * 51200 bytes received since the last tick gives rxKB = 50, shown as "50 KB/s".
     */
    private final Runnable mRateRunnable = new Runnable() {
        public void run() {

            // Example with the floating-point division: 1536 bytes since the last tick gives rxKB
            // = 1.5, which the one-decimal formats below print as "1.5".
            rxKB = (TrafficStats.getTotalRxBytes() - mStartRX) / 1024;
            txKB = (TrafficStats.getTotalTxBytes() - mStartTX) / 1024;
            // all, rx and tx are the same rates in MB/s. For example, rxKB = 512 and txKB = 1536
            // give rx = 0.5, tx = 1.5 and all = 2.0.
            double all = (rxKB/1024) + (txKB/1024);
            double rx=rxKB/1024;
            double tx=txKB/1024;

            // '#' patterns drop trailing zeros and keep at most one decimal here, so 50.0 prints
            // "50" and 12.34 prints "12.3". total is the string from the previous mUsageRunnable
            // run, so the usage shown lags one tick.
            notifKB = "Down=" + new DecimalFormat("####.#").format(rxKB) + " KB/s" + "  " + "Up=" + new DecimalFormat("####.#").format(txKB) + " KB/s" + "  " + total;
            // '#' patterns do not cap the integer digits, so "##.##" prints 123.456 as "123.46".
            notifMB = "Down=" + new DecimalFormat("##.##").format(rx) + " MB/s" + "  " + "Up=" + new DecimalFormat("##.##").format(tx) + " MB/s" + "  " + total;
            notifDownMB = "Down=" + new DecimalFormat("##.##").format(rx) + " MB/s" + "  " + "Up=" + new DecimalFormat("##.##").format(txKB)  + " KB/s" + "  " + total;
            notifUpMB = "Down=" + new DecimalFormat("##.##").format(rxKB) + " KB/s" + "  " + "Up=" + new DecimalFormat("##.##").format(tx)  + " MB/s" + "  " + total;
            // The overlay number is the combined rate: KB/s with one decimal, and MB/s with two.
            // mDisplayRunnable picks one of them.
            overlayKB = new DecimalFormat("####.#").format(rxKB + txKB);
            overlayMB = new DecimalFormat("##.##").format(all);
            // Notification icon text. The rate is rounded to whole KB, for example
            // 1023.6 gives "1024KB/s".
            iconKB = new DecimalFormat("####").format(rxKB + txKB) + "KB/s";
            iconMB = new DecimalFormat("###.#").format(all) + "MB/s";


            // Checked in order: no connection wins, then a real SSID gives the Wi-Fi title with
            // its signal level, then "<unknown ssid>" gives the mobile-data title. If none
            // matches, title keeps its previous text.
            if (conn == 0) {
                title = "Wifi/Data Connection is OFF";
            } else if (conn == 1 && !ssid.equals("<unknown ssid>")) {
                title = "Connected Wifi: " + ssid + "["+ level +"%]";
            } else if (ssid.equals("<unknown ssid>")) {
                title = "Connected Mobile Data";
            }


            // mUsageRunnable resets the counters while mDisplayRunnable reads rxKB and txKB. Both
            // fields were already set above, so the reset does not change what is displayed. The
            // handlers are created on the thread that builds the service, so all three runnables
            // run on that looper.
            mUsageHandler.postDelayed(mUsageRunnable, 2);
            // This due time is computed just after mUsageRunnable's, so on the shared looper the
            // usage run normally goes first.
            mDisplayHandler.postDelayed(mDisplayRunnable, 2);

        }
    };
    /**
     * Second step of each tick. It advances the baselines, rebuilds the daily total, records and
     * resets the day near midnight, saves title, total and history to "id", and schedules the next
     * mRateRunnable. For example, a snapshot at 250 ms past the second gives a 750 ms delay.
     */
    private final Runnable mUsageRunnable = new Runnable() {

        public void run() {
            // One Calendar snapshot feeds every time check below and the final delay, so they all
            // refer to the same instant.
            cal = Calendar.getInstance();

            usagePrefs = getApplicationContext().getSharedPreferences("id" , MODE_PRIVATE);

            SharedPreferences.Editor editor = usagePrefs.edit();


            // Moving the baselines to the current totals starts the next interval. This has to
            // happen after mRateRunnable has computed its deltas, which is why this runnable is
            // posted from there.
            mStartTX = TrafficStats.getTotalTxBytes();
            mStartRX = TrafficStats.getTotalRxBytes();
            // Today's usage is current total traffic in MB minus dayStartMB. For example, totals of
            // 3145728000 bytes with dayStartMB = 2900 give "Today: 100MB".
            total = "Today: " + new DecimalFormat("#####.#").format(((mStartTX + mStartRX) / 1048576.0) - dayStartMB) + "MB";
            // Reset the daily baseline at the last second of the day
            if (cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) == 59 && cal.get(Calendar.SECOND) == 59) {
                // After this, the next second's "Today" starts near 0 MB.
                dayStartMB = (mStartTX + mStartRX) / 1048576.0;
            }
            // One second earlier, store the day's usage in the history
            if (cal.get(Calendar.HOUR_OF_DAY) == 23 && cal.get(Calendar.MINUTE) == 59 && cal.get(Calendar.SECOND) == 58) {


                // Each entry is the day, month and year, then "Total Usage= N MB", followed by the
                // stored history, so the newest day comes first. Calendar.MONTH is zero-based,
                // hence the +1. The usage is measured against the day's dayStartMB, which is reset
                // only one second later.
                prev = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + "       Total Usage= " + new DecimalFormat("#####.#").format(((mStartTX + mStartRX) / 1048576.0) - dayStartMB) + " MB\n" + usagePrefs.getString("prev", prev);
                // "yes" holds only the latest day's usage, overwritten each night, while "prev"
                // grows by one line per day.
                editor.putString("yes","Yesterday: " + new DecimalFormat("#####.#").format(((mStartTX + mStartRX) / 1048576.0) - dayStartMB)+"MB");
                editor.putString("prev",prev);
            }
            // With no connection, the saved "total" keeps its last value, but title is still saved
            // each second.
            if(conn!=0) {
                editor.putString("total",total);
            }
            editor.putString("title",title);
            editor.apply();


            // Closes the cycle. The next run starts as the clock's next second begins, so the
            // period stays one second and no second of the day, 23:59:58 and 23:59:59 among them,
            // is skipped.
            mRateHandler.postDelayed(mRateRunnable, 1000 - cal.get(Calendar.MILLISECOND));
        }
    };

    /**
     * Third step of each tick. It pushes the rates to the notification, the overlay text and,
     * except when disconnected, the "up" and "down" entries of "id". The branch depends on conn
     * and on whether rxKB + txKB reaches 1024. For example, 900 + 200 = 1100 takes the MB branch
     * and shows overlayMB, while 900 + 100 = 1000 takes the KB branch.
     */
    private final Runnable mDisplayRunnable = new Runnable() {
        public void run() {

            usagePrefs = getApplicationContext().getSharedPreferences("id" , MODE_PRIVATE);
            SharedPreferences.Editor editor = usagePrefs.edit();

            // When disconnected, the notification shows a fixed "0 KB/s" icon and the overlay
            // shows "0", whatever the counters hold. "up" and "down" are not written.
            if (conn == 0) {

                Notification notif = getMyActivityNotification("", textAsBitmap("0 KB/s", 35, R.color.colorPrimaryDark), title);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIF_ID, notif);
                tv.setText("0");

                tvcol();
                bgcol();
                tv1col();
            } else if ((rxKB + txKB) >= 1024) {
                // Combined traffic is at least 1024 KB/s. Each direction is labelled MB/s or KB/s
                // on its own, depending on whether it alone reaches 1024. For example, rxKB =
                // 2048 becomes rx = 2.0 MB/s.
                double rx = rxKB / 1024, tx = txKB / 1024;
                if (rxKB >= 1024 && txKB >= 1024) {
                    Notification notif = getMyActivityNotification(notifMB, textAsBitmap(iconMB, 15, R.color.colorPrimaryDark), title);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIF_ID, notif);
                    editor.putString("up",new DecimalFormat("####.#").format(tx) + " MB/s");
                    editor.putString("down",new DecimalFormat("####.#").format(rx) + " MB/s");
                    editor.apply();

                } else if (rxKB >= 1024 && txKB < 1024) {
                    Notification notif = getMyActivityNotification(notifDownMB, textAsBitmap(iconMB, 15, R.color.colorPrimaryDark), title);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIF_ID, notif);
                    editor.putString("up",new DecimalFormat("####.#").format(txKB) + " KB/s");
                    editor.putString("down",new DecimalFormat("####.#").format(rx) + " MB/s");
                    editor.apply();

                } else if (rxKB < 1024 && txKB >= 1024) {
                    Notification notif = getMyActivityNotification(notifUpMB, textAsBitmap(iconMB, 15, R.color.colorPrimaryDark), title);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIF_ID, notif);
                    editor.putString("up",new DecimalFormat("####.#").format(tx) + " MB/s");
                    editor.putString("down",new DecimalFormat("####.#").format(rxKB) + " KB/s");
                    editor.apply();


                } else if (rxKB < 1024 && txKB < 1024) {

                    Notification notif = getMyActivityNotification(notifDownMB, textAsBitmap(iconMB, 15, R.color.colorPrimaryDark), title);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIF_ID, notif);
                    editor.putString("up", new DecimalFormat("####.#").format(txKB) + " KB/s");
                    editor.putString("down", new DecimalFormat("####.#").format(rxKB) + " KB/s");
                    editor.apply();
                }
                // overlayMB drops trailing zeros, so 2.0 MB/s shows as "2" with "MB/s" below it.
                tv.setText(overlayMB);


                // tv1col is not called in this branch, so the label keeps colorAccent instead of
                // the saved text color, while tvcol and bgcol still apply.
                tv1.setTextColor(getResources().getColor(R.color.colorAccent));
                tv1.setText("MB/s");
                tvcol();
                bgcol();


            } else if ((rxKB + txKB) < 1024) {
                // The KB icon is drawn at 35 px, against 15 px for the longer MB icon text.
                Notification notif = getMyActivityNotification(notifKB, textAsBitmap(iconKB, 35, R.color.colorPrimaryDark), title);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIF_ID, notif);
                editor.putString("up", new DecimalFormat("####.#").format(txKB) + " KB/s");
                editor.putString("down", new DecimalFormat("####.#").format(rxKB) + " KB/s");
                editor.apply();
                tv.setText(overlayKB);

                // Setting white and then calling tv1col restores the saved label color after the
                // MB branch switched it to the accent color.
                tv1.setTextColor(Color.WHITE);
                tv1.setText(kb);

                tvcol();
                bgcol();
                tv1col();
            }
            // Refreshing the network state last lets the next tick's title reflect any change.
            getCurrentSsid(getBaseContext());
        }
    };

    /**
     * Moves the overlay so its center follows the finger. On DOWN and MOVE it builds new layout
     * params with x and y set to the raw screen position minus half the view's size. For example,
     * a 100x40 overlay touched at (500, 300) goes to (450, 280). From the first touch on, the
     * window uses these flags in place of the ones set in onCreate.
     */
    private final class dragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {



                int LAYOUT_FLAG;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                }

                int halfWidth = view.getWidth() / 2;
                int halfHeight = view.getHeight() / 2;

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, (int) event.getRawX() - halfWidth, (int) event.getRawY() - halfHeight, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.START;

                wm.updateViewLayout(ll, layoutParams);
                // Consuming DOWN is what keeps the MOVE events of the same gesture coming to this
                // listener.
                return true;
            } else {
                return false;
            }
        }
    }
}
