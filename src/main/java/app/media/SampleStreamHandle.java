package app.media;

/** A stream of samples that a period hands out for a selected track. */
public interface SampleStreamHandle {
}
