// Stands in for a sound card: there is no real audio device on these machines.
package soundcard;

import javax.sound.sampled.TargetDataLine;

/**
 * A capture line that hears a steady sine tone. While it runs, the device clock captures frames in
 * real time; read blocks until the frames asked for have been captured, then returns them. Frames
 * that pile up unread past the buffer size between reads are dropped, as a real device overruns
 * (a pending read takes frames as they come, so its own wait drops nothing).
 */
public class MicrophoneLine extends StandInLine implements TargetDataLine {
    /** A quarter of full scale. */
    private static final double AMPLITUDE = 8192;

    private final double frequency;
    private long readFrames;

    MicrophoneLine(StandInMixer mixer, double frequency) {
        super(mixer);
        this.frequency = frequency;
    }

    public double getFrequency() {
        return frequency;
    }

    @Override
    protected void opened() {
        readFrames = 0;
    }

    /**
     * Frames captured and not yet read, after dropping what fits neither in the buffer nor in the
     * given room a pending read still has.
     */
    private long ready(long room) {
        long captured = clockFrames();
        long keep = bufferSize / format.getFrameSize() + room;
        if (captured - readFrames > keep) {
            readFrames = captured - keep;
        }
        return captured - readFrames;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        checkFrames(b, off, len);
        int frameSize = format.getFrameSize();
        int channels = format.getChannels();
        double rate = format.getSampleRate();
        int frames = len / frameSize;
        int done = 0;
        while (true) {
            long count = Math.min(ready(frames - done), frames - done);
            for (long i = 0; i < count; i++) {
                long n = readFrames + i;
                double phase = 2 * Math.PI * ((n * frequency) % rate) / rate;
                short sample = (short) Math.round(AMPLITUDE * Math.sin(phase));
                int at = off + (done + (int) i) * frameSize;
                for (int c = 0; c < channels; c++) {
                    // Samples go out as two bytes, low byte first, whatever sample size, encoding
                    // or byte order the format names; a real TargetDataLine delivers data in its
                    // own AudioFormat.
                    b[at + 2 * c] = (byte) sample;
                    b[at + 2 * c + 1] = (byte) (sample >> 8);
                }
            }
            readFrames += count;
            done += count;
            if (done == frames || !open || !running || !waitForFrame(readFrames + frames - done)) {
                return done * frameSize;
            }
        }
    }

    @Override
    public synchronized int available() {
        return open ? (int) ready(0) * format.getFrameSize() : 0;
    }

    @Override
    public synchronized void flush() {
        if (open) {
            readFrames = clockFrames();
            notifyAll();
        }
    }

    /**
     * Returns at once even with frames unread; DataLine.drain blocks until the internal buffer is
     * emptied.
     */
    @Override
    public void drain() {
    }
}
