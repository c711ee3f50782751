/*
 * Exercises the app.* library classes under Robolectric. The dispatcher tests register a Recorder
 * through a main-looper handler and check which events arrive, with what window index and times,
 * and on which thread. Events sent from another thread stay queued until the main looper is idled.
 * Further tests cover CancelSignal's once-only listener and DeviceInfoCollector's device info and
 * monthly feedback file.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.cancel.CancelSignal;
import app.feedback.DeviceInfoCollector;
import app.media.DataRequest;
import app.media.MediaLoadData;
import app.media.MediaSourceEventListener;
import app.media.MediaSourceIdentity;

/** The library parts under app/, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** Records each event as "name:window:startMs:endMs" with the thread it arrived on. */
    static final class Recorder implements MediaSourceEventListener {
        /**
         * The two lists grow together, so index i in each describes the same event.
         */
        final List<String> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        private void add(String name, int window, MediaLoadData d) {
            // Times are written as plain numbers, so an unset time appears as UNSET's decimal
            // value in the expected strings.
            events.add(name + ":" + window + ":" + d.mediaStartTimeMs + ":" + d.mediaEndTimeMs);
            threads.add(Thread.currentThread());
        }

        @Override public void onUpstreamDiscarded(int w, MediaSourceIdentity.PeriodIdentity p, MediaLoadData d) { add("discarded", w, d); }
        @Override public void onDownstreamFormatChanged(int w, MediaSourceIdentity.PeriodIdentity p, MediaLoadData d) { add("format", w, d); }
        @Override public void onLoadStarted(int w, MediaSourceIdentity.PeriodIdentity p, DataRequest r, MediaLoadData d) { add("started", w, d); }
        /**
         * The boolean is appended to the name, giving "errortrue" or "errorfalse".
         */
        @Override public void onLoadError(int w, MediaSourceIdentity.PeriodIdentity p, DataRequest r, MediaLoadData d, IOException e, boolean c) { add("error" + c, w, d); }
        @Override public void onLoadCanceled(int w, MediaSourceIdentity.PeriodIdentity p, DataRequest r, MediaLoadData d) { add("canceled", w, d); }
        @Override public void onLoadCompleted(int w, MediaSourceIdentity.PeriodIdentity p, DataRequest r, MediaLoadData d) { add("completed", w, d); }
    }

    /**
     * The unset media time that the tests expect to pass through the dispatcher unchanged, offset
     * or not.
     */
    private static final long UNSET = -9223372036854775807L;

    @Test
    public void dispatcherDeliversEventsWithOffsetAndStopsAfterRemoval() {
        Recorder rec = new Recorder();
        MediaSourceEventListener.EventDispatcher base = new MediaSourceEventListener.EventDispatcher();
        base.addEventListener(new Handler(Looper.getMainLooper()), rec);
        // The view reports window 3 and adds the offset to set times: 2,000,000 plus 500,000 is
        // reported as 2500 ms, so the units are microseconds in and milliseconds out.
        MediaSourceEventListener.EventDispatcher d = base.withParameters(3, new MediaSourceIdentity.PeriodIdentity(), 500_000);
        DataRequest req = new DataRequest();

        // These calls run on the main looper's own thread, and the assertion shows they are
        // delivered at once without idling.
        d.loadStartedDefault(req, 1);
        d.loadCompletedDefault(req, 1);
        d.loadCanceledDefault(req, 1);
        d.upstreamDiscardedAt(2, 2_000_000, UNSET);   // 2000 ms plus the 500 ms offset; unset stays unset
        assertEquals(List.of("started:3:" + UNSET + ":" + UNSET, "completed:3:" + UNSET + ":" + UNSET,
                "canceled:3:" + UNSET + ":" + UNSET, "discarded:3:2500:" + UNSET), rec.events);

        // Removing the listener from base also silences d, so the count stays at 4.
        base.removeEventListener(rec);     // the views share one list
        d.loadStartedDefault(req, 1);
        assertEquals(4, rec.events.size());
    }

    @Test
    public void eventsFromAnotherThreadArePostedToTheListenersHandler() throws Exception {
        Recorder rec = new Recorder();
        MediaSourceEventListener.EventDispatcher d = new MediaSourceEventListener.EventDispatcher();
        d.addEventListener(new Handler(Looper.getMainLooper()), rec);
        Thread t = new Thread(() -> {
            // Sent from a thread other than the handler's, so the dispatcher posts the events
            // instead of calling the listener directly.
            d.loadErrorDefault(new DataRequest(), 1, new IOException("x"), true);
            d.downstreamFormatChanged(new MediaLoadData(1));
        });
        t.start();
        t.join();
        // The thread has finished, yet nothing has arrived: delivery waits for the main looper to
        // run.
        assertTrue(rec.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // No window was set, so the window is 0, and both times stay UNSET.
        assertEquals(List.of("errortrue:0:" + UNSET + ":" + UNSET, "format:0:" + UNSET + ":" + UNSET), rec.events);
        // The listener ran on the main looper's thread, not on t.
        assertEquals(Looper.getMainLooper().getThread(), rec.threads.get(0));
    }

    @Test(expected = NullPointerException.class)
    public void discardNeedsAPeriod() {
        // A dispatcher made without withParameters has no period, and upstreamDiscardedAt throws
        // NullPointerException.
        new MediaSourceEventListener.EventDispatcher().upstreamDiscardedAt(1, 0, 0);
    }

    @Test
    public void cancelSignalRunsItsListenerOnce() {
        // A one-element array lets the lambda change the count.
        int[] calls = new int[1];
        CancelSignal.OnCancelListener l = () -> calls[0]++;
        CancelSignal s = new CancelSignal();
        s.setOnCancelListener(l);
        s.cancel();
        // The second cancel does not run the listener again.
        s.cancel();
        assertTrue(s.isCanceled());
        assertEquals(1, calls[0]);
        s.setOnCancelListener(l);          // the same listener again: not run again
        assertEquals(1, calls[0]);
        // A listener set after cancel runs during setOnCancelListener itself: 1 plus 10 gives 11.
        s.setOnCancelListener(() -> calls[0] += 10);   // set after cancel: run at once
        assertEquals(11, calls[0]);
    }

    @Test
    public void deviceInfoAndMonthlyFeedbackFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] info = DeviceInfoCollector.collectDeviceInfo(ctx);
        // At most 512 bytes, and the bytes must decode as UTF-8 text that parses as a JSON object.
        assertTrue(info.length <= 512);
        new JSONObject(new String(info, "UTF-8"));

        String month = DeviceInfoCollector.saveFeedbackFile(ctx, "123e4567-e89b-12d3-a456-426614174000");
        // Six digits for the month; the value is the failure message, so a mismatch shows what was
        // returned.
        assertTrue(month, month.matches("\\d{6}"));
        File f = new File(ctx.getFilesDir(), "feedback.o");
        assertTrue(f.length() > 0);
        byte[] first = java.nio.file.Files.readAllBytes(f.toPath());
        // the same id in the same month gives the same token; a malformed id writes nothing
        DeviceInfoCollector.saveFeedbackFile(ctx, "123e4567e89b12d3a456426614174000");
        // The id without dashes is accepted as the same id, and whole-file equality shows the file
        // is rewritten with the same bytes rather than appended to.
        assertArrayEquals(first, java.nio.file.Files.readAllBytes(f.toPath()));
        assertNull(DeviceInfoCollector.saveFeedbackFile(ctx, "not-a-uuid"));
    }
}
