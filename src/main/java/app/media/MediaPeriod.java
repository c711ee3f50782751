/*
 * Declares the period contract: prepare with a Callback, which adds onPrepared to the loader
 * callback, then query track groups, discard buffers, read discontinuities, seek and select
 * tracks. The five loading methods are redeclared from SequenceLoader without new parameters.
 */
package app.media;

import app.player.SeekOptions;
import app.tracks.TrackSelection;

public interface MediaPeriod extends SequenceLoader {

    interface Callback extends SequenceLoader.SequenceLoaderCallback<MediaPeriod> {

        void onPrepared(MediaPeriod mediaPeriod);
    }

    @Override
    boolean isLoading();

    @Override
    long getBufferedPositionUs();

    @Override
    long getNextLoadPositionUs();

    @Override
    boolean continueLoading(long positionUs);

    @Override
    void reevaluateBuffer(long positionUs);

    void prepare(Callback callback, long positionUs);

    void maybeThrowPrepareError();

    TrackGroupList getTrackGroups();

    void discardBuffer(long positionUs, boolean toKeyframe);

    long readDiscontinuity();

    long seekToUs(long positionUs);

    long seekToUsWithParameters(long positionUs, SeekOptions seekParameters);

    long selectTracks(
            TrackSelection[] selections,
            boolean[] mayRetainStreamFlags,
            SampleStreamHandle[] streams,
            boolean[] streamResetFlags,
            long positionUs);
}
