// Stands in for a sound card: there is no real audio device on these machines.
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;

/**
 * What the microphone and speaker lines share: open/close/start/stop, the format and buffer size,
 * and a device clock that counts frames in real time while the line runs. All state is guarded
 * by the line's monitor; blocking calls wait on it, and stop/close/flush wake them.
 */
public abstract class StandInLine extends PlainLine implements DataLine {
    /** Buffer size when open is not given one: half a second. */
    private static final double DEFAULT_BUFFER_SECONDS = 0.5;

    protected final StandInMixer mixer;
    protected AudioFormat format;
    protected int bufferSize;
    protected boolean open;
    protected boolean running;
    private long clockBase;
    private long clockSince;

    protected StandInLine(StandInMixer mixer) {
        this.mixer = mixer;
    }

    StandInLine init(AudioFormat defaultFormat) {
        format = defaultFormat;
        bufferSize = defaultBufferSize(defaultFormat);
        return this;
    }

    /** Called under the monitor when the line opens, to reset what the subclass counts. */
    protected abstract void opened();

    /** Called under the monitor before the clock is read, to let a subclass hold it back. */
    protected void update() {
    }

    // Device clock

    /** Frames the device has moved since open, counting only time spent running. */
    protected long clockFrames() {
        if (!running) {
            return clockBase;
        }
        return clockBase + (long) ((System.nanoTime() - clockSince) * (double) format.getSampleRate() / 1e9);
    }

    /** Sets the clock to the given frame count as of now. */
    protected void rebaseClock(long frames) {
        clockBase = frames;
        clockSince = System.nanoTime();
    }

    /**
     * Waits on the monitor until about when the clock reaches the given frame (at least 1 ms), or
     * until woken. Returns false if the thread was interrupted, which the caller takes as a cue
     * to return what it has.
     */
    protected boolean waitForFrame(long frame) {
        long frames = Math.max(1, frame - clockFrames());
        long millis = (long) Math.ceil(frames * 1000.0 / format.getSampleRate());
        try {
            wait(Math.max(1, millis));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    protected void checkFrames(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len + ", length " + b.length);
        }
        if (len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException(len + " bytes is not a whole number of " + format.getFrameSize() + "-byte frames");
        }
    }

    private static int defaultBufferSize(AudioFormat format) {
        return (int) (format.getSampleRate() * DEFAULT_BUFFER_SECONDS) * format.getFrameSize();
    }

    // Line and DataLine

    public synchronized void open(AudioFormat format, int bufferSize) {
        // Only 16-bit signed little-endian PCM is accepted, where a real line takes whatever
        // formats its device supports. No LineUnavailableException can arise here, since there is
        // no device to be busy.
        if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16
                || format.isBigEndian() || format.getSampleRate() <= 0 || format.getChannels() <= 0
                || format.getFrameSize() != 2 * format.getChannels()) {
            throw new IllegalArgumentException("Only 16-bit signed little-endian PCM at a given rate and channel count: " + format);
        }
        if (open) {
            if (format.matches(this.format)) {
                return;
            }
            throw new IllegalStateException("Already open with " + this.format);
        }
        this.format = format;
        int frameSize = format.getFrameSize();
        this.bufferSize = bufferSize <= 0 ? defaultBufferSize(format) : Math.max(frameSize, bufferSize / frameSize * frameSize);
        open = true;
        running = false;
        rebaseClock(0);
        opened();
        mixer.lineOpened(this);
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            stop();
            open = false;
            notifyAll();
        }
        mixer.lineClosed(this);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            running = true;
            clockSince = System.nanoTime();
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            update();
            clockBase = clockFrames();
            running = false;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * True whenever the line is started, even while a speaker line sits in underrun with nothing
     * queued, unlike real lines, which report active only while data is actually moving.
     */
    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        update();
        return clockFrames();
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / getFormat().getSampleRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return mixer.lineInfo();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of " + mixer + ", " + getFormat();
    }
}
