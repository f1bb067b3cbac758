// Stands in for a sound card: there is no real audio device on these machines.
package soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Gives AudioSystem two microphones (each a sine tone of its own frequency) and one speaker that
 * keeps what is written to it. Registered in META-INF/services. The mixers are shared by every
 * instance, since AudioSystem may create the provider more than once.
 */
public class StandInMixerProvider extends MixerProvider {
    public static final String MICROPHONE_1 = "Stand-in microphone 1";
    public static final String MICROPHONE_2 = "Stand-in microphone 2";
    public static final String SPEAKER = "Stand-in speaker";

    private static final StandInMixer[] MIXERS = {
        new StandInMixer(MICROPHONE_1, "Stand-in capture device, 440 Hz tone", TargetDataLine.class,
                mixer -> new MicrophoneLine(mixer, 440)),
        new StandInMixer(MICROPHONE_2, "Stand-in capture device, 1000 Hz tone", TargetDataLine.class,
                mixer -> new MicrophoneLine(mixer, 1000)),
        new StandInMixer(SPEAKER, "Stand-in playback device, keeps what it gets", SourceDataLine.class,
                SpeakerLine::new),
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        Mixer.Info[] infos = new Mixer.Info[MIXERS.length];
        for (int i = 0; i < MIXERS.length; i++) {
            infos[i] = MIXERS[i].getMixerInfo();
        }
        return infos;
    }

    /** The default mixer, asked for with null, is the speaker. */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null) {
            return MIXERS[2];
        }
        for (StandInMixer mixer : MIXERS) {
            if (mixer.getMixerInfo().equals(info)) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Not a stand-in mixer: " + info);
    }
}
