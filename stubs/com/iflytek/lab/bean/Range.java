// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.bean;

/** A character range [start, end): end is exclusive. */
public class Range {

    public int start;
    public int end;

    public Range() {
    }

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public Range(Range other) {
        if (other != null) {
            this.start = other.start;
            this.end = other.end;
        }
    }

    public Range setStart(int start) {
        this.start = start;
        return this;
    }

    public Range setEnd(int end) {
        this.end = end;
        return this;
    }

    /** Moves both ends back by offset. */
    public Range subOffset(int offset) {
        start -= offset;
        end -= offset;
        return this;
    }

    public boolean isEmpty() {
        return end <= start;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Range && ((Range) o).start == start && ((Range) o).end == end;
    }

    @Override
    public int hashCode() {
        return start * 31 + end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
