/*
 * Plays a stream of PCM audio at 24000 samples per second, with two bytes per sample, fetched in
 * segments from a Transport and written to an Output. A reader thread pulls segments into a queue
 * and a writer thread drains that queue into the output. The two threads share the counters
 * received, written and played, all counted in samples and all guarded by this object's monitor,
 * and they signal each other with wait and notifyAll. Reading stops two seconds ahead of playback,
 * and playback starts only after 240 ms are buffered. The first error or completion sets a
 * terminal state that both threads and the control methods check. Callers construct the player,
 * call start() once, and call close() when done.
 */
package com.galvavia.post.shell;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

final class PcmStreamPlayer implements AutoCloseable {
  static final int RATE = 24000;
  /**
   * CAPACITY caps the samples that may be received but not yet played at 48000, which is two
   * seconds. READY is 5760 samples, the 240 ms prebuffer.
   */
  static final int CAPACITY = RATE * 2;
  static final int READY = RATE * 240 / 1000;
  /**
   * Used as a byte count in render, so a single write passes at most 1920 bytes, which is 960
   * samples.
   */
  private static final int WRITE = RATE * 80 / 1000;
  /**
   * Counts retries per failure streak: the counter resets on any successful read, and the ninth
   * consecutive I/O failure is rethrown.
   */
  private static final int MAX_RECONNECTS = 8;

  interface OutputFactory {
    Output create() throws Exception;
  }

  interface Transport extends AutoCloseable {
    Segment read(long offset, int max) throws Exception;

    void check() throws Exception;

    @Override
    void close();
  }

  interface Output extends AutoCloseable {
    void play() throws Exception;

    int write(byte[] data, int offset, int length) throws Exception;

    void pause();

    long played();

    @Override
    void close();

    default void finish() throws Exception {
    }
  }

  static final class Segment {
    final byte[] bytes;
    final long offset;
    final long next;
    final long available;
    final long total;
    final boolean complete;

    /**
     * Requires an even byte count of at most 96000 bytes, and next equal to offset plus the sample
     * count; offset 100 with 4800 bytes gives next 2500. It also requires available not to be
     * behind next and not above 16,000,000, and a complete segment needs total equal to available.
     * Any violation throws a ProtocolException, which the reader never retries.
     */
    Segment(byte[] bytes, long offset, long next, long available, long total, boolean complete) throws IOException {
      if (bytes == null
          || (bytes.length & 1) != 0
          || bytes.length > CAPACITY * 2
          || offset < 0
          || next != offset + bytes.length / 2L
          || available < next
          || available > 16_000_000L
          || (complete && (total != available || next > total))) {
        throw new ProtocolException("语音流进度无效，请核对原记录");
      }
      this.bytes = bytes;
      this.offset = offset;
      this.next = next;
      this.available = available;
      this.total = total;
      this.complete = complete;
    }
  }

  static final class Snapshot {
    final String state;
    final String error;
    final boolean ready;
    final boolean paused;
    final boolean complete;
    final long played;
    final long received;
    final long buffered;

    Snapshot(String state, String error, boolean ready, boolean paused, boolean complete, long played, long received, long buffered) {
      this.state = state;
      this.error = error;
      this.ready = ready;
      this.paused = paused;
      this.complete = complete;
      this.played = played;
      this.received = received;
      this.buffered = buffered;
    }
  }

  private final Transport transport;
  private final OutputFactory factory;
  private final long start;
  private final Thread reader;
  private final Thread writer;
  /**
   * Holds segments received but not yet fully written; queueOffset is the byte position already
   * written within the head segment.
   */
  private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
  private long received;
  private long played;
  private long written;
  private long total = -1;
  private boolean complete;
  private boolean paused;
  private boolean started;
  private boolean closed;
  private boolean everStarted;
  private boolean reconnecting;
  /**
   * Stays empty while running and is set once, to completed or failed, after which both threads
   * exit.
   */
  private String terminal = "";
  private String error = "";
  private Output output;
  private int queueOffset;

  /**
   * All counters begin at offset, so a resumed stream counts samples from there; the daemon
   * threads do not run until start().
   */
  PcmStreamPlayer(Transport transport, OutputFactory factory, long offset, boolean startPaused) {
    if (offset < 0 || offset > 16_000_000L) throw new IllegalArgumentException("Invalid PCM offset");
    this.transport = transport;
    this.factory = factory;
    start = offset;
    played = offset;
    written = offset;
    received = offset;
    paused = startPaused;
    reader = new Thread(this::receive, "voice-pcm-reader");
    writer = new Thread(this::render, "voice-pcm-output");
    reader.setDaemon(true);
    writer.setDaemon(true);
  }

  void start() {
    reader.start();
    writer.start();
  }

  /**
   * Throws InterruptedIOException once the player is closed or terminal. Inside the loops this
   * reaches the catch-all and then fail(), which returns at once because the state is already
   * final.
   */
  private void check() throws Exception {
    if (closed || !terminal.isEmpty()) throw new InterruptedIOException();
    transport.check();
  }

  private void receive() {
    int attempt = 0;
    try {
      while (true) {
        long offset;
        int max;
        synchronized (this) {
          while (!closed && terminal.isEmpty() && ((complete && received >= total) || received - played >= CAPACITY)) wait(40);
          check();
          offset = received;
          // Asks for at most one second of samples and never more than the remaining room; with
          // 40000 samples unplayed the limit is 8000.
          max = (int) Math.min(RATE, CAPACITY - (received - played));
        }
        Segment segment;
        try {
          transport.check();
          segment = transport.read(offset, max);
          attempt = 0;
          synchronized (this) {
            reconnecting = false;
          }
        } catch (IOException error) {
          // transport.check runs first so its own exception ends the reader instead of being
          // retried; a protocol error or the ninth failure goes to fail().
          transport.check();
          if (error instanceof ProtocolException || attempt++ >= MAX_RECONNECTS) throw error;
          synchronized (this) {
            // Publishing reconnecting lets state() report it during the backoff wait.
            if (closed) return;
            reconnecting = true;
            notifyAll();
            // Exponential backoff between reconnect attempts, capped at two seconds.
            wait(Math.min(2_000, 200L << Math.min(attempt - 1, 4)));
          }
          continue;
        }
        synchronized (this) {
          check();
          // Rejects a segment that does not start at received or is longer than requested. Once
          // the stream is complete, every later segment must also be complete and carry the same
          // total.
          if (segment.offset != received
              || segment.bytes.length / 2 > max
              || (complete && !segment.complete)
              || (complete && total != segment.total)) {
            throw new ProtocolException("语音分段位置不一致");
          }
          if (segment.bytes.length > 0) {
            queue.add(segment.bytes);
            received = segment.next;
          }
          if (segment.complete) {
            complete = true;
            total = segment.total;
          }
          notifyAll();
          // An empty segment leaves received unchanged, so the same offset is asked for again
          // after 30 ms unless the stream is complete.
          if (segment.bytes.length == 0 && !complete) wait(30);
        }
      }
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } catch (Exception error) {
      fail(error);
    } finally {
      transport.close();
    }
  }

  private void render() {
    try {
      while (true) {
        byte[] data;
        int offset;
        synchronized (this) {
          updatePlayed();
          if (closed || !terminal.isEmpty()) return;
          transport.check();
          // Completion needs the total played and every received sample written; the terminal
          // value then stops both threads.
          if (complete && played >= total && written == received) {
            terminal = "completed";
            notifyAll();
            return;
          }
          // Ready after 240 ms of samples past start, or once a complete stream has any data; with
          // start 0, 5760 received samples are enough, and so is a complete 3000-sample stream.
          boolean ready = received - start >= READY || (complete && received > start);
          // Before playback first starts, the writer waits for readiness; once started it keeps
          // writing even when the buffer falls below READY.
          if (paused || (!ready && !started)) {
            wait(20);
            continue;
          }
          if (queue.isEmpty()) {
            // With the queue empty and every sample written, the output is told to finish so it
            // can drain.
            if (complete && written == received && output != null) output.finish();
            wait(20);
            continue;
          }
          if (output == null) output = factory.create();
          if (!started) {
            output.play();
            started = true;
            everStarted = true;
          }
          // The head chunk is only peeked here; it is removed once all of its bytes are accepted,
          // across as many writes as needed.
          data = queue.peek();
          offset = queueOffset;
        }
        // Writes outside the lock so a blocking output does not stall the reader or the control
        // methods.
        int accepted = output.write(data, offset, Math.min(WRITE, data.length - offset));
        // A negative or odd count cannot map to whole two-byte samples, so it ends playback
        // through fail().
        if (accepted < 0 || (accepted & 1) != 0) throw new IOException("语音播放中断，请接续已生成语音");
        synchronized (this) {
          if (closed) return;
          if (accepted > 0) {
            queueOffset += accepted;
            written += accepted / 2L;
            if (queueOffset == data.length) {
              queue.remove();
              queueOffset = 0;
            }
          }
          updatePlayed();
          notifyAll();
          // A zero-byte write backs off 10 ms and then retries the same chunk.
          if (accepted == 0) wait(10);
        }
      }
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } catch (Exception error) {
      fail(error);
    } finally {
      synchronized (this) {
        updatePlayed();
        if (output != null) {
          output.close();
          output = null;
        }
      }
    }
  }

  /**
   * Moves played forward only and never past written; with start 1000, output.played() 500 and
   * written 1400, played becomes 1400.
   */
  private void updatePlayed() {
    if (output != null) played = Math.max(played, Math.min(written, start + output.played()));
  }

  /**
   * Pausing stops the output and clears started. Resuming restarts the output only while unplayed
   * samples remain; otherwise render starts it once data is ready.
   */
  synchronized void pause(boolean value) throws Exception {
    if (closed || !terminal.isEmpty()) return;
    transport.check();
    updatePlayed();
    paused = value;
    if (output != null) {
      if (value) {
        output.pause();
        started = false;
      } else if (received > played) {
        output.play();
        started = true;
        everStarted = true;
      }
    }
    notifyAll();
  }

  /**
   * Acts only on pause requests from the host; false leaves resuming to pause(false).
   */
  void hostPaused(boolean value) throws Exception {
    if (value) pause(true);
  }

  /**
   * The returned task pauses only while stillCurrent holds, and closes the player if pausing
   * throws.
   */
  Runnable focusLoss(BooleanSupplier stillCurrent) {
    return () -> {
      if (!stillCurrent.getAsBoolean()) return;
      try {
        pause(true);
      } catch (Exception ignored) {
        close();
      }
    };
  }

  /**
   * Keeps only the first failure. A ProtocolException's own message is shown, and any other error
   * gets a fixed message.
   */
  private synchronized void fail(Exception cause) {
    if (closed || !terminal.isEmpty()) return;
    updatePlayed();
    terminal = "failed";
    error = cause instanceof ProtocolException ? cause.getMessage() : "语音接续中断，请检查连接后重播已生成语音";
    if (output != null) output.pause();
    notifyAll();
    transport.close();
  }

  /**
   * Checks closed, then terminal, paused, reconnecting and started, in that order; a paused stream
   * that has never played reports ready or buffering instead of paused.
   */
  synchronized Snapshot state() {
    updatePlayed();
    boolean ready = received - start >= READY || (complete && received > start);
    String state;
    if (closed) state = "stopped";
    else if (!terminal.isEmpty()) state = terminal;
    else if (paused) state = everStarted ? "paused" : (ready ? "ready" : "buffering");
    else if (reconnecting) state = "reconnecting";
    else if (started) state = "playing";
    else state = "buffering";
    return new Snapshot(state, error, ready, paused, complete, played, received, Math.max(0, received - played));
  }

  synchronized boolean active() {
    return !closed && terminal.isEmpty();
  }

  /**
   * Lists the HTTP statuses for timeout, rate limiting and server-side errors, which callers treat
   * as retryable.
   */
  static boolean transientStatus(int status) {
    return status == 408 || status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
  }

  static boolean acceptsControl(String current, String requested) {
    return requested == null || requested.isEmpty() || requested.equals(current);
  }

  @Override
  public void close() {
    // Sets closed under the lock so both loops see it, then closes the transport and interrupts
    // the threads outside the lock to wake any blocked read, write or wait.
    synchronized (this) {
      if (closed) return;
      updatePlayed();
      closed = true;
      if (output != null) output.pause();
      notifyAll();
    }
    transport.close();
    reader.interrupt();
    writer.interrupt();
  }

  static final class ProtocolException extends IOException {
    ProtocolException(String message) {
      super(message);
    }
  }
}
