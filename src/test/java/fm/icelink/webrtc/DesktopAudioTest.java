/*
 * Runs desktop audio through the sound system's mixers. UserMedia.getMedia opens a microphone by
 * device number, and AudioStreams in two linked conferences carry each side's capture to the
 * other. The playback lines that appear on the speaker mixer are read through SpeakerLine's record
 * of received bytes. Frequencies are measured by counting zero crossings in the last half second a
 * line received. Other tests cover device switching with its change event and wraparound, stereo
 * rendering at real-time speed, and whether switching devices ends the old capture thread.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.Conference;
import fm.icelink.Stream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import org.junit.Test;
import soundcard.SpeakerLine;

public class DesktopAudioTest {

    private static LocalMediaStream getAudio(int deviceNumber) throws Exception {
        // getMedia reports through one of two callbacks, and the queue takes whichever one fires.
        // A poll that times out after five seconds yields null, which the cast passes through as a
        // null stream.
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(2);
        GetMediaArgs args = new GetMediaArgs(true, false);
        args.setAudioDeviceNumber(new fm.NullableInteger(deviceNumber));
        args.setOnSuccess(new fm.SingleAction<GetMediaSuccessArgs>() {
            public void invoke(GetMediaSuccessArgs e) {
                result.add(e.getLocalStream());
            }
        });
        args.setOnFailure(new fm.SingleAction<GetMediaFailureArgs>() {
            public void invoke(GetMediaFailureArgs e) {
                result.add(e.getException());
            }
        });
        UserMedia.getMedia(args);
        Object got = result.poll(5, TimeUnit.SECONDS);
        // A failure is rethrown so the test fails with the capture error itself.
        if (got instanceof Exception) {
            throw (Exception) got;
        }
        return (LocalMediaStream) got;
    }

    @Test
    public void getMediaCapturesFromTheFirstSoundDevice() throws Exception {
        assertFalse(Platform.isAndroid());
        LocalMediaStream stream = getAudio(0);
        try {
            assertEquals(1, stream.getAudioTracks().length);
            assertEquals("Stand-in microphone 1", stream.getAudioTrack().getLabel());
        } finally {
            stream.stop();
        }
        // A device number past the last device falls back to the first.
        stream = getAudio(5);
        assertEquals(0, stream.getAudioDeviceNumber());
        assertEquals("Stand-in microphone 1", stream.getAudioTrack().getLabel());
        stream.stop();
    }

    /** Runs the action and returns the speaker lines that opened meanwhile, in opening order. */
    private static SpeakerLine[] openedBy(Runnable action) {
        // Finds the speaker mixer by name. If no mixer has that name, speaker stays null and
        // getSourceLines throws NullPointerException.
        Mixer speaker = null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals("Stand-in speaker")) {
                speaker = AudioSystem.getMixer(info);
            }
        }
        // Lines that were open before the action are left out. The result keeps the order
        // getSourceLines returns, which callers take to be opening order.
        List<Line> before = Arrays.asList(speaker.getSourceLines());
        action.run();
        ArrayList<SpeakerLine> opened = new ArrayList<SpeakerLine>();
        for (Line line : speaker.getSourceLines()) {
            if (!before.contains(line)) {
                opened.add((SpeakerLine) line);
            }
        }
        return opened.toArray(new SpeakerLine[0]);
    }

    /** Links a to b and returns the speaker lines that opened: the offerer's streams come up first. */
    private static SpeakerLine[] link(Conference a, Conference b) {
        return openedBy(() -> a.link(b));
    }

    /** The tone in the last half second the line got (8 kHz 16-bit mono): its zero crossings. */
    private static int frequency(SpeakerLine line) {
        byte[] bytes = line.getReceivedBytes();
        int crossings = 0;
        // Half a second is 4000 samples, or 8000 bytes. Starting at length − 8000 + 3 lands on the
        // high byte of the window's second sample, and i − 2 is the previous sample's high byte,
        // so each step compares neighbouring samples. A pure tone of f Hz crosses zero 2f times a
        // second, so f times in half a second. For example, 440 Hz gives about 440. The line must
        // hold at least 8000 bytes.
        for (int i = bytes.length - 8000 + 3; i < bytes.length; i += 2) {
            // A little-endian sample's sign is its high byte's.
            if ((bytes[i] < 0) != (bytes[i - 2] < 0)) {
                crossings++;
            }
        }
        return crossings;
    }

    /** Polls until the line got at least a second of audio, then gives its frequency. */
    private static int heard(SpeakerLine line, long fromByte) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Waits, for at most five seconds, for 16000 bytes past fromByte: one second at 8 kHz
        // 16-bit mono. Because of this, the half second measured lies wholly after fromByte.
        while (line.getReceivedByteCount() < fromByte + 16000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("got " + line.getReceivedByteCount(), line.getReceivedByteCount() >= fromByte + 16000);
        return frequency(line);
    }

    @Test
    public void theFirstPeersToneReachesTheSecondPeersSpeaker() throws Exception {
        LocalMediaStream first = getAudio(0);
        LocalMediaStream second = getAudio(1);
        Conference a = new Conference("a", new Stream[] {new AudioStream(first)});
        Conference b = new Conference("b", new Stream[] {new AudioStream(second)});
        SpeakerLine[] lines = link(a, b);
        try {
            assertEquals(2, lines.length);
            // lines[1] plays at b what a captures on device 0 (440 Hz). lines[0] plays at a what b
            // captures on device 1 (1000 Hz). The tolerance is 10 crossings.
            assertEquals(440, heard(lines[1], 0), 10);
            assertEquals(1000, heard(lines[0], 0), 10);
        } finally {
            a.unlink("b");
            first.stop();
            second.stop();
        }
        // Unlinking and stopping must close both playback lines.
        assertFalse(lines[0].isOpen() || lines[1].isOpen());
    }

    @Test
    public void theNextAudioDeviceSwitchesWhatThePeerHears() throws Exception {
        assertArrayEquals(new String[] {"Stand-in microphone 1", "Stand-in microphone 2"}, UserMedia.getAudioDeviceNames());
        LocalMediaStream first = getAudio(0);
        // Both streams capture device 0 and only a's stream switches, so any change in what b's
        // line hears comes from a.
        LocalMediaStream second = getAudio(0);
        final ArrayList<AudioDeviceNumberChangedArgs> changes = new ArrayList<AudioDeviceNumberChangedArgs>();
        first.addOnAudioDeviceNumberChanged(new fm.SingleAction<AudioDeviceNumberChangedArgs>() {
            public void invoke(AudioDeviceNumberChangedArgs e) {
                changes.add(e);
            }
        });
        Conference a = new Conference("a", new Stream[] {new AudioStream(first)});
        Conference b = new Conference("b", new Stream[] {new AudioStream(second)});
        // Index 1 is the second line to open: b's playback of a.
        SpeakerLine heardByB = link(a, b)[1];
        try {
            assertEquals(440, heard(heardByB, 0), 10);
            // One switch must raise exactly one change event carrying the old and new device
            // numbers, after which b hears device 1's 1000 Hz tone.
            first.useNextAudioDevice();
            assertEquals(1, first.getAudioDeviceNumber());
            assertEquals(1, changes.size());
            assertEquals(0, changes.get(0).getLastDeviceNumber());
            assertEquals(1, changes.get(0).getDeviceNumber());
            // Passing the byte count from before the wait limits the measurement to audio received
            // after the switch.
            assertEquals(1000, heard(heardByB, heardByB.getReceivedByteCount()), 10);
            // Past the last device it wraps to the first.
            first.useNextAudioDevice();
            assertEquals(0, first.getAudioDeviceNumber());
        } finally {
            a.unlink("b");
            first.stop();
            second.stop();
        }
    }

    @Test
    public void stereoFramesPlayedInRealTimeAreAllWritten() throws Exception {
        // Renders through the provider directly, with no conference, at 8000 Hz stereo. The only
        // line it opens is the one checked.
        SoundAudioRenderProvider render = new SoundAudioRenderProvider();
        AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
        args.setClockRate(8000);
        args.setChannels(2);
        SpeakerLine line = openedBy(() -> {
            try {
                render.initialize(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })[0];
        try {
            // 20 ms frames, 160 frames of 2 channels each, no faster than the line plays them.
            long start = System.nanoTime();
            // Frame i is written no earlier than i × 20 ms after the start. At 8000 Hz, 20 ms is
            // 160 frames, and 160 × 2 channels × 2 bytes is 640 bytes. All 25 writes, 16000 bytes,
            // must reach the line with none dropped.
            for (int i = 0; i < 25; i++) {
                while (System.nanoTime() - start < i * 20000000L) {
                    Thread.sleep(1);
                }
                render.render(new AudioBuffer(new byte[640], 0, 640));
            }
            assertEquals(25 * 640, line.getReceivedByteCount());
        } finally {
            render.destroy();
        }
    }

    @Test
    public void aDeviceSwitchEndsThePreviousCaptureThread() throws Exception {
        LocalMediaStream stream = getAudio(0);
        final BlockingQueue<Thread> frames = new LinkedBlockingQueue<Thread>();
        // Each captured frame records the thread that raised it, so the new device's capture
        // thread can be told apart from the previous one.
        stream.addOnAudioCaptured(new fm.DoubleAction<MediaStream, AudioBuffer>() {
            public void invoke(MediaStream s, AudioBuffer frame) {
                frames.add(Thread.currentThread());
            }
        });
        try {
            // Each of the 12 switches waits for a frame from a different thread, then gives the
            // previous thread one second to end. Since there are two devices, this includes the
            // wrap from the last device back to the first.
            Thread previous = frames.poll(5, TimeUnit.SECONDS);
            for (int i = 0; i < 12; i++) {
                stream.useNextAudioDevice();
                Thread current = frames.poll(5, TimeUnit.SECONDS);
                // Frames already queued by the old thread are skipped until one from the new
                // thread arrives.
                while (current == previous) {
                    current = frames.poll(5, TimeUnit.SECONDS);
                }
                previous.join(1000);
                assertFalse("switch " + i + " left " + previous + " running", previous.isAlive());
                previous = current;
            }
        } finally {
            stream.stop();
        }
    }
}
