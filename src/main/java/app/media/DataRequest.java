package app.media;

/** Describes a request for data that a load reports in its events. */
public final class DataRequest {
}
