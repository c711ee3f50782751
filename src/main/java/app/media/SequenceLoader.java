package app.media;

/** A loader that continues loading on request, one piece of a sequence at a time. */
public interface SequenceLoader {

    /** Receives the callbacks of a loader, typed to the loader. */
    interface SequenceLoaderCallback<T extends SequenceLoader> {
    }

    boolean isLoading();

    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean continueLoading(long positionUs);

    void reevaluateBuffer(long positionUs);
}
