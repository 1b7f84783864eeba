/*
 * Exposes a fixed-length byte range as an InputStream where skipping is cheap: skip only moves a
 * logical position, and the next read reopens the upstream through Source at that offset. Two
 * counters are kept: position is what the caller has consumed, and upstreamPosition is where the
 * current underlying stream stands. Sequential reads advance both together, so the upstream is
 * reused. Reads are capped at length, so bytes past the range are never returned even if the
 * upstream has more.
 */
package com.galvavia.post.shell;

import java.io.IOException;
import java.io.InputStream;

final class RangeMediaInputStream
        extends InputStream {
    private final long length;
    private final Source source;
    private InputStream input;
    private long upstreamPosition;
    private long position;
    private boolean closed;

    /**
     * The caller passes an upstream already standing at upstreamPosition. The logical position
     * starts at 0, so a non-zero upstreamPosition makes the first read reopen the upstream at
     * offset 0.
     */
    RangeMediaInputStream(long length, long upstreamPosition, InputStream input, Source source) {
        if (length < 0 || upstreamPosition < 0 || upstreamPosition > length) {
            throw new IllegalArgumentException("Invalid media range");
        }
        this.length = length;
        this.upstreamPosition = upstreamPosition;
        this.input = input;
        this.source = source;
    }

    // Reopens the upstream at the logical position after a skip.
    private void aligned() throws IOException {
        if (this.closed) {
            throw new IOException("Media stream closed");
        }
        // Only a mismatch, which only skip creates, triggers a reopen. Example: after reading 10
        // bytes and skipping 90, position is 100 and upstreamPosition is 10, so the upstream is
        // closed and reopened at 100.
        if (this.position != this.upstreamPosition) {
            this.input.close();
            this.input = this.source.open(this.position);
            this.upstreamPosition = this.position;
        }
    }

    @Override
    public int available() throws IOException {
        if (this.closed) {
            throw new IOException("Media stream closed");
        }
        // Reports the bytes left in the range, clamped to int, not what the upstream can deliver
        // without blocking.
        return (int)Math.min(Integer.MAX_VALUE, this.length - this.position);
    }

    @Override
    public long skip(long requested) throws IOException {
        if (this.closed) {
            throw new IOException("Media stream closed");
        }
        // A negative request skips nothing, and the skip stops at the range end. Example: length
        // 500, position 450, request 100 gives 50.
        long bounded = Math.min(Math.max(0, requested), this.length - this.position);
        this.position += bounded;
        return bounded;
    }

    @Override
    public int read() throws IOException {
        if (this.closed) {
            throw new IOException("Media stream closed");
        }
        if (this.position >= this.length) {
            return -1;
        }
        this.aligned();
        int value = this.input.read();
        // On upstream end (-1) neither counter moves, so a short upstream ends this stream early.
        if (value >= 0) {
            ++this.position;
            ++this.upstreamPosition;
        }
        return value;
    }

    @Override
    public int read(byte[] destination, int offset, int requested) throws IOException {
        // Argument checks come before the closed check, so bad bounds throw
        // IndexOutOfBoundsException even after close.
        if (offset < 0 || requested < 0 || requested > destination.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (requested == 0) {
            return 0;
        }
        if (this.closed) {
            throw new IOException("Media stream closed");
        }
        if (this.position >= this.length) {
            return -1;
        }
        this.aligned();
        // The request is trimmed to the bytes left in the range. The minimum never exceeds
        // requested, so the cast fits an int.
        int count = this.input.read(destination, offset, (int)Math.min(requested, this.length - this.position));
        if (count > 0) {
            this.position += count;
            this.upstreamPosition += count;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (!this.closed) {
            this.closed = true;
            this.input.close();
        }
    }

    /**
     * Returns a fresh upstream starting at the given byte offset; aligned() calls it on every
     * reopen.
     */
    interface Source {
        InputStream open(long offset) throws IOException;
    }
}
