/*
 * Drives downloads from the current tab's download listener through the confirm dialog into
 * DownloadService, which is built once per test and then handed each start command by hand. The
 * local origin serves a 5-byte text file, a PDF named by Content-Disposition and a slow 60 KiB
 * body, and records requests and cookies. Results are read from posted notifications by id and
 * from the media provider's rows, where a finished item must have IS_PENDING set to 0.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.comfreedomdoor.R;
import com.zalvitia.fgv.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** Downloads that a page starts, run by DownloadService and saved into the media store's Download collection. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class DownloadTest extends UiTest {
    private static final String BIG = "http://files.example/big.bin";
    private MediaStoreStandIn media;
    private DownloadService service;

    @Override
    protected Origin origin() throws Exception {
        // big.bin is sent slowly, so its download is still running when the test repeats it and
        // cancels it.
        return AppHost.origin().on("files.example/a.txt", "hello")
                .on("files.example/get", new Origin.Reply(200, "%PDF".getBytes(), "Content-Type", "application/pdf",
                        "Content-Disposition", "attachment; filename=\"report.pdf\""))
                .on("files.example/big.bin", new Origin.Reply(200, new byte[60 * 1024]).slow(50));
    }

    @Before
    public void setUpMedia() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The page asks for a download and the user confirms; the start command the app sent is run as the system would. */
    private void download(String url, String disposition, String mime, long length) {
        // Calls the listener as the web view would for a download link; the click then accepts the
        // confirm dialog.
        shadowOf(LaunchPad.curWV()).getDownloadListener().onDownloadStart(url, "UA", disposition, mime, length);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent it;
        // Skips other services the app started, until it reaches the download service's start.
        do {
            it = shadowOf(host.app).getNextStartedService();
        } while (!it.getComponent().getClassName().equals(DownloadService.class.getName()));
        // One instance serves every download in a test, so a repeated URL reaches the same running
        // service, which the run-once check relies on.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, it).create().get();
        }
        // onStartCommand is called for every start, the first included, because create() alone
        // does not deliver the intent.
        service.onStartCommand(it, 0, 0);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    /** The content of the published item with that name. */
    private String saved(String name) throws Exception {
        for (Map.Entry<Long, ContentValues> e : media.rows.entrySet()) {
            if (name.equals(e.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                // An item still pending counts as unpublished; the row's values are shown if this
                // fails.
                assertEquals(e.getValue().toString(), 0, (int)e.getValue().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
                return new String(Files.readAllBytes(media.file(e.getKey()).toPath()));
            }
        }
        // null when no row has that display name.
        return null;
    }

    @Test
    public void namedFileAndContentDispositionAreSaved() throws Exception {
        // the page's secure session cookie goes along with an https download
        android.webkit.CookieManager.getInstance().setCookie("https://files.example/", "sid=7; Secure");
        // The length of 5 matches the 5-byte body "hello".
        download("https://files.example/a.txt", "", "text/plain", 5);
        AppHost.runUntil(() -> notification(1000) != null, 10);
        // The origin records the Cookie header per path, and only the name=value part is sent
        // along.
        assertEquals("sid=7", origin.cookies.get("files.example/a.txt"));
        assertEquals(host.app.getString(R.string.download_completed), text(notification(1000), Notification.EXTRA_TITLE));
        // In these tests, 1000 is the first finished or failed download's notification, 1001 the
        // next, and 800 the progress notification.
        assertEquals("Download/a.txt", text(notification(1000), Notification.EXTRA_TEXT));
        assertEquals("hello", saved("a.txt"));

        // The file name comes from the disposition, not from the URL path "get".
        download("http://files.example/get", "attachment; filename=\"report.pdf\"", "application/pdf", 0);
        AppHost.runUntil(() -> notification(1001) != null, 10);
        assertEquals("Download/report.pdf", text(notification(1001), Notification.EXTRA_TEXT));
        assertEquals("%PDF", saved("report.pdf"));
    }

    @Test
    public void sameUrlRunsOnceAndCancelDeletesThePartialFile() throws Exception {
        download(BIG, "", "application/octet-stream", 60 * 1024);
        download(BIG, "", "application/octet-stream", 60 * 1024);
        // Waits for progress above 0%, so the file is partly written when cancel fires.
        AppHost.runUntil(() -> notification(800) != null && text(notification(800), Notification.EXTRA_TEXT).matches("[1-9]\\d*% Download/big.bin"), 10);
        // The repeated URL created no second row.
        assertEquals(1, media.rows.size());
        // Firing the progress notification's first action cancels the running download.
        notification(800).actions[0].actionIntent.send();
        AppHost.runUntil(() -> media.rows.isEmpty(), 10);
        // The extra second lets the service finish its cleanup; afterwards no progress or
        // completion notification remains, and the origin saw a single GET.
        AppHost.idle(1000);
        assertNull(notification(800));
        assertNull(notification(1000));
        assertEquals(1, Collections.frequency(origin.requests, "GET files.example/big.bin"));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void failedDownloadIsNotified() {
        download("http://files.example/missing.zip", "", "application/zip", 10);
        AppHost.runUntil(() -> notification(1000) != null, 10);
        assertEquals(host.app.getString(R.string.download_failed), text(notification(1000), Notification.EXTRA_TITLE));
        // On failure the text is the name taken from the URL, without the Download/ prefix, and no
        // row stays in the media store.
        assertEquals("missing.zip", text(notification(1000), Notification.EXTRA_TEXT));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void deniedPermissionExplainsAndStartsNothing() {
        // Answers the screen's storage permission request with a denial.
        pad.onRequestPermissionsResult(133, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(host.app.getString(R.string.download_no_permit), shadowOf(AppHost.dialog()).getTitle().toString());
        Intent it;
        // Drains every started service; none of them may be the download service.
        while ((it = shadowOf(host.app).getNextStartedService()) != null) {
            assertFalse(it.getComponent().getClassName().equals(DownloadService.class.getName()));
        }
    }
}
