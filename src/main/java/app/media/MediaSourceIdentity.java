package app.media;

/** Identifies a media source; the events name one of its periods. */
public final class MediaSourceIdentity {

    /** Identifies a period of a media source. */
    public static final class PeriodIdentity {
    }
}
