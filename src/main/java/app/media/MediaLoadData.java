package app.media;

import app.player.TimeUnits;
import app.player.TrackFormat;

/** Describes data being loaded or a change of the downstream format. */
public final class MediaLoadData {

    public final int dataType;

    public final int trackType;

    public final TrackFormat trackFormat;

    public final int trackSelectionReason;

    public final Object trackSelectionData;

    /**
     * Media times are in milliseconds. TimeUnits.TIME_UNSET marks a time as unset.
     */
    public final long mediaStartTimeMs;

    public final long mediaEndTimeMs;

    /** Creates an instance with no track information and unset media times. */
    public MediaLoadData(int dataType) {
        // trackType -1, selection reason 0 and both unset times are the defaults also used by the
        // dispatcher's *Default methods.
        this(
                dataType,
                /* trackType= */ -1,
                /* trackFormat= */ null,
                /* trackSelectionReason= */ 0,
                /* trackSelectionData= */ null,
                /* mediaStartTimeMs= */ TimeUnits.TIME_UNSET,
                /* mediaEndTimeMs= */ TimeUnits.TIME_UNSET);
    }

    public MediaLoadData(
            int dataType,
            int trackType,
            TrackFormat trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            long mediaStartTimeMs,
            long mediaEndTimeMs) {
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
    }
}
