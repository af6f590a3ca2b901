/*
 * Robolectric tests of UpdaterService. Each test writes an update file into a temporary folder
 * that UpdateServer serves by request path, and points the JVM's HTTP proxy at that server. It
 * then starts the service, waits until its Timer thread has finished a check, and asserts on the
 * default SharedPreferences and the posted notifications. In the file, the first field of the
 * first line is a version number, #key=value lines are expected to be stored as settings, and
 * notif= lines give id, importance, version, package, title, text and an optional icon URL.
 */
package com.zalnetro.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Context context;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;

    @Before
    public void startUpdateServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress.
        server = UpdateServer.start(folder.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
    }

    private void writeUpdateFile(String... lines) throws Exception {
        // The server maps the request path to a file in the folder, so this is the name the
        // service's check must ask for; lines are joined with CRLF.
        Files.write(new File(folder.getRoot(), "zalnetro_autoupdate_4.php").toPath(), String.join("\r\n", lines).getBytes());
    }

    /* starts the service and waits until its new Timer thread sleeps until the next check */
    private Thread startService(ServiceController<UpdaterService> service) throws Exception {
        // The new Timer thread is found as the difference between the thread sets taken before and
        // after the start command.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        service.startCommand(0, 1);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        // java.util.Timer names its threads "Timer-" plus a number by default; exactly one such
        // new thread is expected per start.
        timers.removeIf(thread -> !thread.getName().startsWith("Timer"));
        assertEquals(1, timers.size());
        Thread timer = timers.iterator().next();
        // A Timer thread sleeping until its next run shows TIMED_WAITING, which is taken as the
        // end of the first check; 500 polls of 20 ms cap the wait at about 10 seconds.
        for (int i = 0; timer.getState() != Thread.State.TIMED_WAITING; i++) {
            assertTrue("the check did not end", i < 500);
            Thread.sleep(20);
        }
        return timer;
    }

    private Thread startService() throws Exception {
        return startService(Robolectric.buildService(UpdaterService.class).create());
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void storesSettingsAndShowsNotificationsByTheirRules() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.app";
        // Registering com.installed.app with the shadow package manager is what keeps notification
        // 4 from showing.
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Serving a real PNG lets notification 1's icon URL be decoded, which the getLargeIcon
        // check relies on.
        Files.copy(new File("src/main/res/drawable/folder.png").toPath(), new File(folder.getRoot(), "icon.png").toPath());
        writeUpdateFile("2|2.0",
                "#channel=beta",
                "notif=1|1|2|com.zalnetro.autoupdate|Update|Version 2 is out|http://updates.example/icon.png",
                "notif=2|0|2|com.other.app|Other app|Try it",
                "notif=3|0|1|com.other.app|Old|Not newer",
                "notif=4|0|2|com.installed.app|Installed|Already there",
                "#mirror=second");
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class).create();
        Thread first = startService(service);

        assertEquals("beta", preferences.getString("channel", null));
        assertEquals("second", preferences.getString("mirror", null));
        assertEquals(2, shadowOf(notificationManager).size());
        Notification update = shadowOf(notificationManager).getNotification(1);
        assertEquals("Update", text(update, Notification.EXTRA_TITLE));
        assertEquals("Version 2 is out", text(update, Notification.EXTRA_TEXT));
        assertNotNull(update.getLargeIcon());
        // Importance 1 gives a notification the user can dismiss, while importance 0 gives an
        // ongoing one, as the check on the other notification shows.
        assertEquals(0, update.flags & Notification.FLAG_ONGOING_EVENT);
        // Tapping a notification opens the market page of its package.
        assertEquals("market://details?id=com.zalnetro.autoupdate", shadowOf(update.contentIntent).getSavedIntent().getDataString());
        Notification other = shadowOf(notificationManager).getNotification(2);
        assertEquals("Other app", text(other, Notification.EXTRA_TITLE));
        assertEquals("Try it", text(other, Notification.EXTRA_TEXT));
        assertNull(other.getLargeIcon());
        assertTrue((other.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("market://details?id=com.other.app", shadowOf(other.contentIntent).getSavedIntent().getDataString());

        // each start checks at once: notification 1 was to show once, notification 2 (importance 0) shows again
        Thread second = startService(service);
        // notif_N holds how many times notification N has been shown.
        assertEquals(1, preferences.getInt("notif_1", 0));
        assertEquals(2, preferences.getInt("notif_2", 0));
        assertFalse(preferences.contains("notif_3"));
        assertFalse(preferences.contains("notif_4"));
        // the second start's checks replace the first's, and they end with the service
        first.join(5000);
        assertFalse(first.isAlive());
        service.destroy();
        second.join(5000);
        assertFalse(second.isAlive());
    }

    @Test
    public void storesAndShowsNothingWithoutAVersionOrAServer() throws Exception {
        // "new" in place of the version number makes the service keep nothing from an otherwise
        // valid file.
        writeUpdateFile("new|2.0", "#channel=beta", "notif=2|0|2|com.other.app|Other app|Try it");
        startService();
        // With the server stopped, the next check cannot connect, so even the valid file written
        // afterwards must leave nothing behind.
        server.stop(0);
        writeUpdateFile("2|2.0", "#channel=beta", "notif=2|0|2|com.other.app|Other app|Try it");
        startService();

        assertTrue(preferences.getAll().isEmpty());
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
