package app.bridge;

/** A byte range of a file: its start and length. */
public final class SegmentRange {
    public int pos;
    public int len;
}
