package app.tracks;

/** A selection of tracks within a group. */
public interface TrackSelection {
}
