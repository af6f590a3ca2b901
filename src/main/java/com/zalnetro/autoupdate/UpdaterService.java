/*
 * Fetches a text file from a server address built from the app's package name, once at start and
 * then every 12 hours, and reads it line by line. "#key=value" lines are stored in the default
 * shared preferences, and "notif=" lines can post a store notification. onStartCommand owns the
 * single Timer whose thread runs startCheck, so all network and preference work happens off the
 * main thread, and onDestroy cancels that Timer. How many times each notification has been shown
 * is kept in preferences under "notif_<id>", so the count survives between checks and restarts.
 */
package com.zalnetro.autoupdate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalnetro.util.ToolBox;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class UpdaterService extends Service {
    public static final String TAG = "UpdaterService";
    /**
     * Parsed from the first field of the first server line on each check; the code here only logs
     * it.
     */
    private int mLatestVersion = 0;
    private Timer mTimer = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service started!");
        // check now and then every 12 hours, in place of the checks of an earlier start
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A fresh Timer is needed because a cancelled Timer can't accept new tasks.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startCheck();
            }
        }, 0L, 43200000L);
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and so restarts the schedule.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null only if the service is destroyed before any start command arrives; cancelling stops
        // further checks, though a check already running finishes.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the Timer thread. Every path returns false, so the result carries no information. A
     * parse failure in the first line (caught at 157) or in any later line (caught at 154) ends
     * the whole check, and lines after the bad one are not processed.
     */
    private boolean startCheck() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            // Example: package com.zalnetro.autoupdate becomes zalnetro_autoupdate, because every
            // "com." is removed and dots become underscores; "_4.php" is then appended.
            String latestFileName = "http://updates.example/" + getApplicationContext().getPackageName().replace("com.", "").replace(".", "_") + "_4.php";
            Log.v(TAG, "Reading data from " + latestFileName);
            String rawFileData = ToolBox.getStringContent(latestFileName);
            // The first line has the form version|...; only the text before the first '|' is used.
            String firstLine = rawFileData.split("\n")[0];
            Log.v(TAG, "Data from server = " + firstLine);
            String latestVersion = firstLine.split("\\|")[0];
            try {
                // A non-numeric version throws NumberFormatException, caught at 157, so no later
                // line is read.
                mLatestVersion = Integer.parseInt(latestVersion);
                Log.v(TAG, "Latest version = " + mLatestVersion);
                Log.v(TAG, "Current version = " + packageInfo.versionCode);
                try {
                    Log.v(TAG, "rawFileData.rowCount=" + rawFileData.split("\n").length);
                    // Index 0 is the version line, so processing starts at 1. Lines matching
                    // neither prefix are ignored.
                    for (int i = 1; i < rawFileData.split("\n").length; i++) {
                        String newLine = rawFileData.split("\n")[i];
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if (newLine.startsWith("#")) {
                            // "#key=value" lines are stored as preferences
                            String keyValue = newLine.substring(1);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The key is the text before the first '='; a line with no '=' throws
                            // here and aborts the remaining lines. commit writes synchronously on
                            // this timer thread.
                            editor.putString(keyValue.split("=")[0], keyValue.split("=")[1]);
                            editor.commit();
                        } else if (newLine.startsWith("notif=")) {
                            // notif=id|importance|version|packageName|title|message[|iconUrl]
                            String notification = newLine.substring(6);
                            Log.v(TAG, "notification=" + notification);
                            // Fields 0 to 5 must all be present and the first three must be
                            // numeric, or the exception ends the check.
                            int id = Integer.parseInt(notification.split("\\|")[0]);
                            Log.v(TAG, "id=" + id);
                            int importance = Integer.parseInt(notification.split("\\|")[1]);
                            Log.v(TAG, "importance=" + importance);
                            int version = Integer.parseInt(notification.split("\\|")[2]);
                            Log.v(TAG, "version=" + version);
                            String packageName = notification.split("\\|")[3];
                            Log.v(TAG, "packageName=" + packageName);
                            String title = notification.split("\\|")[4];
                            Log.v(TAG, "title=" + title);
                            String message = notification.split("\\|")[5];
                            Log.v(TAG, "message=" + message);
                            String iconUrl = "";
                            // The icon field is optional; iconUrl stays empty when it is absent.
                            if (notification.split("\\|").length > 6) {
                                iconUrl = notification.split("\\|")[6];
                            }
                            Log.v(TAG, "iconUrl=" + iconUrl + "#");
                            // Shown only when the installed versionCode is below the line's
                            // version and either importance is zero or negative (no limit) or the
                            // stored count for this id is below importance. Example: importance 3
                            // shows the notification on checks while the count is 0, 1 and 2, and
                            // then never again.
                            if (packageInfo.versionCode < version && (importance <= 0 || sharedPreferences.getInt("notif_" + id, 0) < importance)) {
                                // The target must be this app itself or a package that is not
                                // installed.
                                if (getApplicationContext().getPackageName().equals(packageName) || !ToolBox.applicationExists(getApplicationContext(), packageName)) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The count is raised before the icon fetch and notify, so a
                                    // later failure still counts as one showing.
                                    editor.putInt("notif_" + id, sharedPreferences.getInt("notif_" + id, 0) + 1);
                                    editor.commit();
                                    Bitmap icon = null;
                                    if (!iconUrl.equals("")) {
                                        Log.v(TAG, "fetching icon");
                                        // Fetched synchronously on the timer thread; on any
                                        // failure it returns null and the notification gets no
                                        // large icon.
                                        icon = getBitmapFromUrl(iconUrl);
                                        Log.v(TAG, "icon=" + icon);
                                    }
                                    Log.v(TAG, "data is ready for notification");
                                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.btn_star_big_on).setContentTitle(title).setContentText(message);
                                    if (icon != null) {
                                        builder.setLargeIcon(icon);
                                    }
                                    // Unlimited notifications (importance <= 0) are also ongoing,
                                    // so the user cannot swipe them away; auto-cancel still
                                    // removes them when tapped.
                                    builder.setOngoing(importance <= 0);
                                    builder.setAutoCancel(true);
                                    Log.v(TAG, "preparing pending intent");
                                    // Tapping opens the store details page for the named package.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
                                    // PendingIntent for the same market URI.
                                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    builder.setContentIntent(pi);
                                    // Posting with the id from the server replaces any
                                    // notification already shown under that id.
                                    notificationManager.notify(id, builder.build());
                                    Log.v(TAG, "Notification should be visible now...");
                                }
                            }
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the URL is malformed, the connection fails or the stream can't be decoded
     * as an image; errors are only printed.
     */
    private Bitmap getBitmapFromUrl(String url) {
        Bitmap bmp = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }
}
