package app.player;

/** How a seek may be adjusted. */
public final class SeekOptions {
}
