package app.player;

/** The format of a track, reported with load and format events. */
public final class TrackFormat {
}
