package app.media;

/** The groups of tracks that a period exposes. */
public final class TrackGroupList {
}
