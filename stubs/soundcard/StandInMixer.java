// Stands in for a sound card: there is no real audio device on these machines.
package soundcard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A mixer that offers one kind of data line (capture or playback) for 16-bit signed
 * little-endian PCM at any sample rate and channel count. Each getLine call makes a new line;
 * getSourceLines/getTargetLines list the ones that are open.
 */
public class StandInMixer extends PlainLine implements Mixer {
    private static final AudioFormat ANY_PCM16LE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, false);

    private final Mixer.Info mixerInfo;
    private final DataLine.Info lineInfo;
    private final boolean playback;
    private final Function<StandInMixer, StandInLine> newLine;
    private final List<Line> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    StandInMixer(String name, String description, Class<? extends DataLine> lineClass,
            Function<StandInMixer, StandInLine> newLine) {
        this.mixerInfo = new Info(name, description);
        this.lineInfo = new DataLine.Info(lineClass, new AudioFormat[] {ANY_PCM16LE},
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        this.playback = SourceDataLine.class.isAssignableFrom(lineClass);
        this.newLine = newLine;
    }

    /** The format a new line starts with: the first fully specified one asked for, else 44.1 kHz mono. */
    AudioFormat defaultFormat(Line.Info info) {
        if (info instanceof DataLine.Info) {
            for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                if (format.getSampleRate() > 0 && format.getChannels() > 0) {
                    return new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
                }
            }
        }
        return new AudioFormat(44100, 16, 1, true, false);
    }

    DataLine.Info lineInfo() {
        return lineInfo;
    }

    void lineOpened(Line line) {
        openLines.add(line);
    }

    void lineClosed(Line line) {
        openLines.remove(line);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return mixerInfo;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return playback ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return playback ? new Line.Info[0] : new Line.Info[] {lineInfo};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return playback && info.matches(lineInfo) ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return !playback && info.matches(lineInfo) ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        // The asked-for info sets the requirements; ours must meet them (as the JDK's mixers do).
        return info != null && info.matches(lineInfo);
    }

    /**
     * Builds a new line on every call and never throws LineUnavailableException, so any number of
     * lines can be open at once, where a real device may refuse one.
     */
    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException(mixerInfo.getName() + " does not support " + info);
        }
        return newLine.apply(this).init(defaultFormat(info));
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return playback ? openLines.toArray(new Line[0]) : new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return playback ? new Line[0] : openLines.toArray(new Line[0]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    /**
     * Only clears the flag. Lines opened from this mixer stay open, and isOpen stays true while
     * any of them is, whereas the JDK's own mixers close their lines when closed.
     */
    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open || !openLines.isEmpty();
    }

    @Override
    public String toString() {
        return mixerInfo.getName();
    }

    private static class Info extends Mixer.Info {
        Info(String name, String description) {
            super(name, "Stand-in", description, "1.0");
        }
    }
}
