package app.player;

/** Conversions between time units. */
public final class TimeUnits {

    /** Marks a time as unset. */
    public static final long TIME_UNSET = -9223372036854775807L;

    private TimeUnits() {
    }

    /** Converts microseconds to milliseconds; the unset marker is returned as it is. */
    public static long usToMs(long timeUs) {
        return timeUs == TIME_UNSET ? TIME_UNSET : timeUs / 1000;
    }
}
