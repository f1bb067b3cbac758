// Stands in for a sound card: there is no real audio device on these machines.
package soundcard;

import javax.sound.sampled.SourceDataLine;

/**
 * A playback line that keeps what it gets. Written frames queue in a buffer of the line's buffer
 * size and play out in real time while the line runs (the frame position stalls when the queue
 * runs dry); write blocks while the queue is full. Every byte write accepts is also kept, the last
 * {@link #KEEP_SECONDS} seconds of it, for a test to read back with {@link #getReceivedBytes()}.
 */
public class SpeakerLine extends StandInLine implements SourceDataLine {
    public static final int KEEP_SECONDS = 10;

    private long writtenFrames;
    private long flushes;
    private byte[] kept = new byte[0];
    private long receivedBytes;

    SpeakerLine(StandInMixer mixer) {
        super(mixer);
    }

    @Override
    protected void opened() {
        writtenFrames = 0;
        receivedBytes = 0;
        kept = new byte[(int) format.getSampleRate() * format.getFrameSize() * KEEP_SECONDS];
    }

    @Override
    protected void update() {
        // Nothing plays past what was written: on underrun the clock waits for new data.
        if (running && clockFrames() > writtenFrames) {
            rebaseClock(writtenFrames);
        }
    }

    /**
     * The bytes this line has accepted since it was last opened, oldest first, up to the last
     * {@link #KEEP_SECONDS} seconds of them. Still readable after close.
     */
    public synchronized byte[] getReceivedBytes() {
        int length = (int) Math.min(receivedBytes, kept.length);
        byte[] copy = new byte[length];
        int start = (int) ((receivedBytes - length) % Math.max(1, kept.length));
        int first = Math.min(length, kept.length - start);
        System.arraycopy(kept, start, copy, 0, first);
        System.arraycopy(kept, 0, copy, first, length - first);
        return copy;
    }

    /** How many bytes this line has accepted since it was last opened, kept or not. */
    public synchronized long getReceivedByteCount() {
        return receivedBytes;
    }

    private void keep(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            kept[(int) ((receivedBytes + i) % kept.length)] = b[off + i];
        }
        receivedBytes += len;
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        checkFrames(b, off, len);
        int frameSize = format.getFrameSize();
        long flushesAtStart = flushes;
        int done = 0;
        while (done < len && open && flushes == flushesAtStart) {
            update();
            long queued = (writtenFrames - clockFrames()) * frameSize;
            int room = (int) Math.min(bufferSize - queued, len - done) / frameSize * frameSize;
            if (room > 0) {
                keep(b, off + done, room);
                writtenFrames += room / frameSize;
                done += room;
            } else if (!running || !waitForFrame(clockFrames() + (queued + len - done - bufferSize) / frameSize)) {
                break;
            }
        }
        return done;
    }

    @Override
    public synchronized int available() {
        if (!open) {
            return 0;
        }
        update();
        return bufferSize - (int) (writtenFrames - clockFrames()) * format.getFrameSize();
    }

    /**
     * Returns at once on a stopped line even with frames queued, whereas the DataLine contract has
     * drain on a stopped line block until the line runs and its queue empties; an interrupt also
     * ends it early.
     */
    @Override
    public synchronized void drain() {
        while (open && running) {
            update();
            if (clockFrames() >= writtenFrames || !waitForFrame(writtenFrames)) {
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (open) {
            update();
            writtenFrames = clockFrames();
            flushes++;
            notifyAll();
        }
    }
}
