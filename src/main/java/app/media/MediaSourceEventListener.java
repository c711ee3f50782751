/*
 * Defines load, discard and format-change callbacks, plus EventDispatcher, which fans each event
 * out to every registered listener through that listener's handler. Dispatchers made with
 * withParameters share one CopyOnWriteArrayList of registrations but report their own window index
 * and period and apply their own time offset. The Default and At helpers build a MediaLoadData,
 * converting microsecond times to milliseconds with the offset, and hand it to a base method that
 * posts one task per listener through TaskDispatcher.postOrRun.
 */
package app.media;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import app.player.TimeUnits;
import app.player.TrackFormat;
import app.util.Preconditions;
import app.util.TaskDispatcher;

public interface MediaSourceEventListener {

    /**
     * Apart from the shared list, windowIndex, mediaPeriodId and the offset are fixed per instance
     * and read when each posted task runs.
     */
    class EventDispatcher {

        /** A listener together with the handler its events are posted to. */
        private final static class ListenerHolder {
            /**
             * Fields are public and mutable, so dispatch loops copy the listener into a local
             * before building a task.
             */
            public Handler handler;
            public MediaSourceEventListener listener;

            public ListenerHolder(Handler handler, MediaSourceEventListener listener) {
                // No null checks here; addEventListener performs them before constructing a
                // holder.
                this.handler = handler;
                this.listener = listener;
            }
        }

        /**
         * Shared by every dispatcher derived through withParameters; copy-on-write lets dispatch
         * loops iterate a snapshot while registrations change on other threads.
         */
        private final CopyOnWriteArrayList<ListenerHolder> listeners;

        /** The period reported with the events, or null. */
        public final MediaSourceIdentity.PeriodIdentity mediaPeriodId;

        /** The offset added to converted media times when constructing events. */
        private final long mediaTimeOffsetUs;

        /** The index reported with the events. */
        public final int windowIndex;

        /** Creates an event dispatcher. */
        public EventDispatcher() {
            // Starts with an empty list, window 0, no period and zero offset, so events report a
            // null period.
            this(new CopyOnWriteArrayList<>(), /* windowIndex= */ 0, /* mediaPeriodId= */ null, 0);
        }

        /**
         * Private so that only the public constructor and withParameters choose the shared list.
         */
        private EventDispatcher(
                CopyOnWriteArrayList<ListenerHolder> listeners,
                int windowIndex,
                MediaSourceIdentity.PeriodIdentity mediaPeriodId,
                long mediaTimeOffsetUs) {
            this.listeners = listeners;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
            this.mediaTimeOffsetUs = mediaTimeOffsetUs;
        }

        /**
         * Creates a view of this dispatcher that shares its listeners but reports the given index
         * and period and applies the given time offset.
         */
        public EventDispatcher withParameters(
                int windowIndex,
                MediaSourceIdentity.PeriodIdentity mediaPeriodId,
                long mediaTimeOffsetUs) {
            // Passes the same list object, so listeners added or removed through either dispatcher
            // reach both.
            return new EventDispatcher(
                    listeners, windowIndex, mediaPeriodId, mediaTimeOffsetUs);
        }

        /** Adds a listener whose events are posted to the given handler. */
        public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
            Preconditions.checkNotNull(handler);
            Preconditions.checkNotNull(eventListener);
            // Duplicates are not checked; registering one listener twice delivers each event to it
            // twice.
            listeners.add(new ListenerHolder(handler, eventListener));
        }

        /** Removes every registration of the given listener. */
        public void removeEventListener(MediaSourceEventListener eventListener) {
            // Removing inside the loop works because the copy-on-write iterator walks a snapshot;
            // every holder matching by identity is removed.
            for (ListenerHolder listenerHolder : listeners) {
                if (listenerHolder.listener == eventListener) {
                    listeners.remove(listenerHolder);
                }
            }
        }

        /** Dispatches an upstream-discarded event for the given track type and media time range. */
        public void upstreamDiscardedAt(int trackType, long mediaStartTimeUs, long mediaEndTimeUs) {
            // Data type 1 and selection reason 3 are fixed here, with no format or selection data.
            upstreamDiscarded(
                    new MediaLoadData(
                            /* dataType= */ 1,
                            trackType,
                            /* trackFormat= */ null,
                            /* trackSelectionReason= */ 3,
                            /* trackSelectionData= */ null,
                            toMediaTimeMs(mediaStartTimeUs),
                            toMediaTimeMs(mediaEndTimeUs)));
        }

        /** See {@link MediaSourceEventListener#onUpstreamDiscarded}. Requires a media period. */
        public void upstreamDiscarded(MediaLoadData mediaLoadData) {
            // Checked once before the loop so each task captures this local rather than rereading
            // the field.
            final MediaSourceIdentity.PeriodIdentity mediaPeriodId = Preconditions.checkNotNull(this.mediaPeriodId);
            for (ListenerHolder listenerHolder : listeners) {
                // Read into a final local so the task keeps this listener even if the holder's
                // public field later changes.
                final MediaSourceEventListener listener = listenerHolder.listener;
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeUpstreamDiscarded(listener, mediaPeriodId, mediaLoadData));
            }
        }

        /** Dispatches a load-started event with no track information and unset media times. */
        public void loadStartedDefault(DataRequest dataSpec, int dataType) {
            // Uses the same -1 track type and unset times as the single-argument MediaLoadData
            // constructor.
            loadStartedAt(
                    dataSpec,
                    dataType,
                    /* trackType= */ -1,
                    /* trackFormat= */ null,
                    /* trackSelectionReason= */ 0,
                    /* trackSelectionData= */ null,
                    /* mediaStartTimeUs= */ TimeUnits.TIME_UNSET,
                    /* mediaEndTimeUs= */ TimeUnits.TIME_UNSET);
        }

        /** Dispatches a load-started event built from the given values. */
        public void loadStartedAt(
                DataRequest dataSpec,
                int dataType,
                int trackType,
                TrackFormat trackFormat,
                int trackSelectionReason,
                Object trackSelectionData,
                long mediaStartTimeUs,
                long mediaEndTimeUs) {
            // Both times pass through toMediaTimeMs, so this dispatcher's offset is applied before
            // listeners see them.
            loadStarted(
                    dataSpec,
                    new MediaLoadData(
                            dataType,
                            trackType,
                            trackFormat,
                            trackSelectionReason,
                            trackSelectionData,
                            toMediaTimeMs(mediaStartTimeUs),
                            toMediaTimeMs(mediaEndTimeUs)));
        }

        /** See {@link MediaSourceEventListener#onLoadStarted}. */
        public void loadStarted(
                DataRequest dataSpec,
                MediaLoadData mediaLoadData) {
            for (ListenerHolder listenerHolder : listeners) {
                final MediaSourceEventListener listener = listenerHolder.listener;
                // One task per registration; all listeners receive the same DataRequest and
                // MediaLoadData objects.
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeLoadStarted(listener, dataSpec, mediaLoadData));
            }
        }

        /** Dispatches a load-completed event with no track information and unset media times. */
        public void loadCompletedDefault(DataRequest dataSpec, int dataType) {
            // Same defaults as loadStartedDefault, routed to the completed path.
            loadCompletedAt(
                    dataSpec,
                    dataType,
                    /* trackType= */ -1,
                    /* trackFormat= */ null,
                    /* trackSelectionReason= */ 0,
                    /* trackSelectionData= */ null,
                    /* mediaStartTimeUs= */ TimeUnits.TIME_UNSET,
                    /* mediaEndTimeUs= */ TimeUnits.TIME_UNSET);
        }

        /** Dispatches a load-completed event built from the given values. */
        public void loadCompletedAt(
                DataRequest dataSpec,
                int dataType,
                int trackType,
                TrackFormat trackFormat,
                int trackSelectionReason,
                Object trackSelectionData,
                long mediaStartTimeUs,
                long mediaEndTimeUs) {
            // Converts and offsets the times exactly as loadStartedAt does; only the target
            // callback differs.
            loadCompleted(
                    dataSpec,
                    new MediaLoadData(
                            dataType,
                            trackType,
                            trackFormat,
                            trackSelectionReason,
                            trackSelectionData,
                            toMediaTimeMs(mediaStartTimeUs),
                            toMediaTimeMs(mediaEndTimeUs)));
        }

        /** See {@link MediaSourceEventListener#onLoadCompleted}. */
        public void loadCompleted(
                DataRequest dataSpec,
                MediaLoadData mediaLoadData) {
            for (ListenerHolder listenerHolder : listeners) {
                final MediaSourceEventListener listener = listenerHolder.listener;
                // The handler comes from the holder, so each listener's task goes to the handler
                // it registered with.
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeLoadCompleted(listener, dataSpec, mediaLoadData));
            }
        }

        /** Dispatches a load-canceled event with no track information and unset media times. */
        public void loadCanceledDefault(DataRequest dataSpec, int dataType) {
            // Same defaults as loadStartedDefault, routed to the canceled path.
            loadCanceledAt(
                    dataSpec,
                    dataType,
                    /* trackType= */ -1,
                    /* trackFormat= */ null,
                    /* trackSelectionReason= */ 0,
                    /* trackSelectionData= */ null,
                    /* mediaStartTimeUs= */ TimeUnits.TIME_UNSET,
                    /* mediaEndTimeUs= */ TimeUnits.TIME_UNSET);
        }

        /** Dispatches a load-canceled event built from the given values. */
        public void loadCanceledAt(
                DataRequest dataSpec,
                int dataType,
                int trackType,
                TrackFormat trackFormat,
                int trackSelectionReason,
                Object trackSelectionData,
                long mediaStartTimeUs,
                long mediaEndTimeUs) {
            // Builds the load data as the other At methods do, then passes it to loadCanceled.
            loadCanceled(
                    dataSpec,
                    new MediaLoadData(
                            dataType,
                            trackType,
                            trackFormat,
                            trackSelectionReason,
                            trackSelectionData,
                            toMediaTimeMs(mediaStartTimeUs),
                            toMediaTimeMs(mediaEndTimeUs)));
        }

        /** See {@link MediaSourceEventListener#onLoadCanceled}. */
        public void loadCanceled(
                DataRequest dataSpec,
                MediaLoadData mediaLoadData) {
            for (ListenerHolder listenerHolder : listeners) {
                final MediaSourceEventListener listener = listenerHolder.listener;
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeLoadCanceled(listener, dataSpec, mediaLoadData));
            }
        }

        /** Dispatches a load-error event with no track information and unset media times. */
        public void loadErrorDefault(
                DataRequest dataSpec,
                int dataType,
                IOException error,
                boolean wasCanceled) {
            // The error and wasCanceled flag are forwarded unchanged alongside the default load
            // data.
            loadErrorAt(
                    dataSpec,
                    dataType,
                    /* trackType= */ -1,
                    /* trackFormat= */ null,
                    /* trackSelectionReason= */ 0,
                    /* trackSelectionData= */ null,
                    /* mediaStartTimeUs= */ TimeUnits.TIME_UNSET,
                    /* mediaEndTimeUs= */ TimeUnits.TIME_UNSET,
                    error,
                    wasCanceled);
        }

        /** Dispatches a load-error event built from the given values. */
        public void loadErrorAt(
                DataRequest dataSpec,
                int dataType,
                int trackType,
                TrackFormat trackFormat,
                int trackSelectionReason,
                Object trackSelectionData,
                long mediaStartTimeUs,
                long mediaEndTimeUs,
                IOException error,
                boolean wasCanceled) {
            // The load data is built first; error and wasCanceled bypass conversion and go
            // straight to loadError.
            loadError(
                    dataSpec,
                    new MediaLoadData(
                            dataType,
                            trackType,
                            trackFormat,
                            trackSelectionReason,
                            trackSelectionData,
                            toMediaTimeMs(mediaStartTimeUs),
                            toMediaTimeMs(mediaEndTimeUs)),
                    error,
                    wasCanceled);
        }

        /** See {@link MediaSourceEventListener#onLoadError}. */
        public void loadError(
                final DataRequest dataSpec,
                final MediaLoadData mediaLoadData,
                final IOException error,
                final boolean wasCanceled) {
            for (ListenerHolder listenerHolder : listeners) {
                final MediaSourceEventListener listener = listenerHolder.listener;
                // Each task captures the error and flag together with the shared load data.
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeLoadError(listener, dataSpec, mediaLoadData, error, wasCanceled));
            }
        }

        /** Dispatches a downstream-format-changed event; the end time is left unset. */
        public void downstreamFormatChangedAt(
                int trackType,
                TrackFormat trackFormat,
                int trackSelectionReason,
                Object trackSelectionData,
                long mediaTimeUs) {
            // Only the start time is converted; the end stays TIME_UNSET and gets no offset.
            downstreamFormatChanged(
                    new MediaLoadData(
                            /* dataType= */ 1,
                            trackType,
                            trackFormat,
                            trackSelectionReason,
                            trackSelectionData,
                            toMediaTimeMs(mediaTimeUs),
                            /* mediaEndTimeMs= */ TimeUnits.TIME_UNSET));
        }

        /** See {@link MediaSourceEventListener#onDownstreamFormatChanged}. */
        public void downstreamFormatChanged(MediaLoadData mediaLoadData) {
            // Unlike upstreamDiscarded, no period is required, so listeners may receive a null
            // mediaPeriodId.
            for (ListenerHolder listenerHolder : listeners) {
                final MediaSourceEventListener listener = listenerHolder.listener;
                TaskDispatcher.postOrRun(
                        listenerHolder.handler,
                        () -> invokeDownstreamFormatChanged(listener, mediaLoadData));
            }
        }

        // Internal methods.

        /** Converts a time and adds the offset; the unset marker passes through unchanged. */
        private long toMediaTimeMs(long timeUs) {
            final long mediaTimeMs = TimeUnits.usToMs(timeUs);
            // The check is on the converted value, so the unset marker only passes through if
            // TimeUnits.usToMs maps it to itself. Any other value gets mediaTimeOffsetUs, converted
            // the same way, added after conversion.
            return mediaTimeMs == TimeUnits.TIME_UNSET ? TimeUnits.TIME_UNSET : TimeUnits.usToMs(mediaTimeOffsetUs) + mediaTimeMs;
        }

        /**
         * Uses the period captured at dispatch time, which equals the final field.
         */
        private void invokeUpstreamDiscarded(
                final MediaSourceEventListener listener,
                final MediaSourceIdentity.PeriodIdentity periodId,
                final MediaLoadData mediaLoadData) {
            listener.onUpstreamDiscarded(windowIndex, periodId, mediaLoadData);
        }

        private void invokeLoadStarted(
                MediaSourceEventListener listener, DataRequest dataSpec, MediaLoadData mediaLoadData) {
            // mediaPeriodId is null here when the dispatcher was created without a period.
            listener.onLoadStarted(windowIndex, mediaPeriodId, dataSpec, mediaLoadData);
        }

        private void invokeLoadCompleted(
                MediaSourceEventListener listener, DataRequest dataSpec, MediaLoadData mediaLoadData) {
            listener.onLoadCompleted(windowIndex, mediaPeriodId, dataSpec, mediaLoadData);
        }

        private void invokeLoadCanceled(
                MediaSourceEventListener listener, DataRequest dataSpec, MediaLoadData mediaLoadData) {
            listener.onLoadCanceled(windowIndex, mediaPeriodId, dataSpec, mediaLoadData);
        }

        /**
         * Passes error and wasCanceled through in the same order as the listener method.
         */
        private void invokeLoadError(
                MediaSourceEventListener listener,
                DataRequest dataSpec,
                MediaLoadData mediaLoadData,
                IOException error,
                boolean wasCanceled) {
            listener.onLoadError(
                    windowIndex, mediaPeriodId, dataSpec, mediaLoadData, error, wasCanceled);
        }

        private void invokeDownstreamFormatChanged(
                MediaSourceEventListener listener,
                MediaLoadData mediaLoadData) {
            listener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

    /**
     * Receives the window index and period from the dispatcher that posted the event, plus the
     * load data.
     */
    void onUpstreamDiscarded(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, MediaLoadData mediaLoadData);

    /**
     * The load data's end time is TIME_UNSET when sent through downstreamFormatChangedAt.
     */
    void onDownstreamFormatChanged(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, MediaLoadData mediaLoadData);

    void onLoadStarted(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, DataRequest dataSpec, MediaLoadData mediaLoadData);

    /**
     * Also receives the IOException and whether the load was canceled, as passed to loadError.
     */
    void onLoadError(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, DataRequest dataSpec, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled);

    void onLoadCanceled(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, DataRequest dataSpec, MediaLoadData mediaLoadData);

    void onLoadCompleted(int windowIndex, MediaSourceIdentity.PeriodIdentity mediaPeriodId, DataRequest dataSpec, MediaLoadData mediaLoadData);
}
