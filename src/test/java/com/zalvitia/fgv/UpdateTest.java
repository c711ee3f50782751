/*
 * Exercises UpdateService as LaunchPad drives it: the automatic and manual version checks, the
 * progress and result notifications, resuming a partial download, deleting a package whose MD5
 * does not match, and the fallback path used after a failed start. Each test builds its own
 * Origin, which answers the version URL with a comma-separated reply and serves a fixed random
 * package. Some tests swap routes on a running Origin between steps, so a later check sees a
 * different reply.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.comfreedomdoor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/** UpdateService as LaunchPad drives it, against a local update server reached through the proxy stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class UpdateTest {
    private static final String VER = "update-host.example/loc/admin/up/fgvpn.php";
    private static final String APK_NAME = "fgvpn-9.9.apk";
    /**
     * 150000 bytes span 147 chunks of 1024 bytes, so slow(10) stretches the body over about 1.47 s
     * of pauses, long enough to catch the progress notification.
     */
    private static final byte[] APK = new byte[150000];

    static {
        // A fixed seed gives the same bytes, and so the same MD5, on every run.
        new Random(7).nextBytes(APK);
    }

    private static String md5(byte[] data) throws Exception {
        // The %032x padding restores leading zeros that BigInteger drops; signum 1 keeps the
        // digest positive.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String reply(String ver, String md5) {
        return ver + "," + APK.length + "," + md5 + ",http://update-host.example/" + APK_NAME;
    }

    /** Serves the portal, the version reply and the package. */
    private static Origin origin(String ver, String md5) throws Exception {
        // The text overload of on serves this reply with status 200 as text/html.
        return AppHost.origin().on(VER, reply(ver, md5))
                .on("update-host.example/" + APK_NAME, new Origin.Reply(200, APK, "Content-Type", "application/octet-stream"));
    }

    /** Where UpdateService keeps the package: app-specific external storage when mounted. */
    private static File apkDir(Context ctx) {
        return "mounted".equals(Environment.getExternalStorageState()) ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
    }

    private static String notificationText(Context ctx) {
        // Reads the notification posted under id 999; when none is there, the text lookup throws
        // and the test fails.
        Notification n = shadowOf((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void checkForUpdateFromMenu(LaunchPad pad) {
        // Opens the more menu, picks its first item, then idles the main looper so the work that
        // the click posted runs before the caller waits.
        pad.moreMenu(null);
        shadowOf(AppHost.dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualCheckDownloadsWithProgressVerifiesAndAsksToInstall() throws Exception {
        try (Origin origin = origin("3.0", md5(APK))) {
            AppHost host = new AppHost(origin).startUi();
            // Waits until the automatic check has arrived over TLS and the service is idle, so the
            // manual check cannot overlap it.
            AppHost.runUntil(() -> origin.secure.contains("GET " + VER) && !host.update.isRun(), 10);
            // The routes are swapped only now, so the automatic check saw 3.0 and stayed quiet;
            // the package is then served slowly.
            origin.on(VER, reply("9.9", md5(APK))).on("update-host.example/" + APK_NAME, new Origin.Reply(200, APK).slow(10));
            checkForUpdateFromMenu(host.pad);
            AppHost.click(AppHost.waitDialog("New version 9.9. Download it now?"), AlertDialog.BUTTON_POSITIVE);
            // The pattern [1-9]\d* rejects 0%, so a match proves some bytes arrived before the
            // install prompt.
            AppHost.runUntil(() -> notificationText(host.app).matches("Downloading " + APK_NAME + " [1-9]\\d*%"), 10);
            AlertDialog ad = AppHost.waitDialog("New version 9.9. Install it now?");
            File apk = new File(apkDir(host.app), APK_NAME);
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
            assertEquals("Download completed " + APK_NAME, notificationText(host.app));
            AppHost.click(ad, AlertDialog.BUTTON_POSITIVE);
            Intent it = shadowOf(host.pad).getNextStartedActivityForResult().intent;
            // Installing first leads to the unknown-sources settings screen, with the package path
            // stored in the "apk" preferences.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
            assertEquals(apk.getPath(), host.app.getSharedPreferences("apk", Context.MODE_PRIVATE).getString("sp_apk", null));
        }
    }

    @Test
    public void manualCheckSaysNoNewVersionOrFailed() throws Exception {
        try (Origin origin = origin("3.0", md5(APK))) {
            AppHost host = new AppHost(origin).startUi();
            // Waits on requests rather than secure: any arrival of the automatic check is enough
            // before the manual one.
            AppHost.runUntil(() -> origin.requests.contains("GET " + VER) && !host.update.isRun(), 10);
            checkForUpdateFromMenu(host.pad);
            AppHost.waitDialog(host.app.getString(R.string.check_nonew));
            // After the route fails, the same menu item must report the failure instead of "no new
            // version".
            origin.on(VER, new Origin.Reply(503, new byte[0]));
            checkForUpdateFromMenu(host.pad);
            AppHost.waitDialog(host.app.getString(R.string.check_failed));
        }
    }

    @Test
    public void partialDownloadIsResumedWithRange() throws Exception {
        try (Origin origin = origin("9.9", md5(APK))) {
            Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
            File temp = new File(apkDir(ctx), APK_NAME + "." + md5(APK));
            // Seeds a partial temp file, named package plus "." plus MD5, holding the first 100000
            // of the 150000 bytes.
            Files.write(temp.toPath(), Arrays.copyOf(APK, 100000));
            AppHost host = new AppHost(origin).startUi();
            // the automatic check goes on with a started download without asking
            AppHost.waitDialog("New version 9.9. Install it now?");
            // Origin answers bytes=100000- with 206 and the last 50000 bytes, which must join the
            // seeded part into the whole package.
            assertTrue(origin.requests.contains("GET update-host.example/" + APK_NAME + " bytes=100000-"));
            assertArrayEquals(APK, Files.readAllBytes(new File(apkDir(host.app), APK_NAME).toPath()));
        }
    }

    @Test
    public void downloadWithWrongMd5IsDeleted() throws Exception {
        // The MD5 of one zero byte, which can never equal the digest of the package.
        String bad = md5(new byte[1]);
        try (Origin origin = origin("9.9", bad)) {
            AppHost host = new AppHost(origin).startUi();
            AppHost.click(AppHost.waitDialog("New version 9.9. Download it now?"), AlertDialog.BUTTON_POSITIVE);
            AppHost.runUntil(() -> !host.update.isRun(), 30);
            assertEquals("Download failed " + APK_NAME, notificationText(host.app));
            // Both the temp file and the final name must be gone after a failed check.
            assertFalse(new File(apkDir(host.app), APK_NAME + "." + bad).exists());
            assertFalse(new File(apkDir(host.app), APK_NAME).exists());
        }
    }

    @Test
    public void fallbackDownloadsThroughRelayAndSkipsAVersionOnRequest() throws Exception {
        // The portal returns 503 so the start fails, while the version and package routes still
        // answer, and the fallback offers the update.
        try (Origin origin = origin("9.9", md5(APK)).on("portal.example/loc/mobile/", new Origin.Reply(503, new byte[0]))) {
            AppHost host = new AppHost(origin).start();
            assertEquals("FAILED", host.vpn.getLiveStatus().getValue());
            AppHost.click(AppHost.waitDialog("New version 9.9. Download it now?"), AlertDialog.BUTTON_POSITIVE);
            AlertDialog ad = AppHost.waitDialog("New version 9.9. Install it now?");
            assertTrue(new File(apkDir(host.app), APK_NAME).exists());
            AppHost.click(ad, AlertDialog.BUTTON_NEGATIVE);
            // Declining the install still ends with the connection failure being shown.
            AppHost.waitDialog(host.app.getString(R.string.conn_failed));

            // offered again, now to install; "don't ask again" with exit skips this version
            Boolean[] exitNow = {null};
            // The callback receives the exit flag that the fallback decides on.
            host.update.startFallbackUpdate(reply("9.9", md5(APK)), b -> exitNow[0] = b);
            ad = AppHost.waitDialog("New version 9.9. Install it now?");
            assertEquals(host.app.getString(R.string.install), ad.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            ((CheckBox)((LinearLayout)shadowOf(ad).getView()).getChildAt(0)).setChecked(true);
            AppHost.click(ad, AlertDialog.BUTTON_NEGATIVE);
            AppHost.runUntil(() -> exitNow[0] != null, 10);
            assertTrue(exitNow[0]);
            exitNow[0] = null;
            host.update.startFallbackUpdate(reply("9.9", md5(APK)), b -> exitNow[0] = b);
            AppHost.runUntil(() -> exitNow[0] != null, 10);
            // The skipped version gives false without a new dialog, so the top dialog is still the
            // earlier one.
            assertFalse(exitNow[0]);
            assertTrue(ad == AppHost.dialog());
        }
    }
}
