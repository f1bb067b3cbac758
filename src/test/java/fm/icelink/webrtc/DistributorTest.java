/*
 * Runs media through a Distributor acting as a relay. Peer A links to a middle conference built on
 * the distributor's receive stream. Each send stream the distributor hands out feeds another
 * middle conference that links onward, so what A captures reaches C without C linking to A. The
 * first test follows real paths: pushed frames must appear at the centre of C's remote video
 * control, and C's speaker must play A's microphone tone, judged by RMS level and a Goertzel
 * filter over 25 ms blocks. The second test uses push-driven sources to follow each frame to every
 * send stream, and checks that stopping one send stream disconnects and detaches only that
 * stream's providers.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.DoubleAction;
import fm.EmptyFunction;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.Stream;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import org.junit.BeforeClass;
import org.junit.Test;
import soundcard.MicrophoneLine;
import soundcard.SpeakerLine;
import soundcard.StandInMixerProvider;

/** Desktop: A's audio comes from the stand-in microphone, C plays it on the stand-in speaker. */
public class DistributorTest {

    /** A video capture provider that raises the frames it is given. */
    static class FrameSource extends VideoCaptureProvider {
        /**
         * Frames are handed straight to raiseFrame, with no device or thread behind them. The
         * second test checks its lists right after push, so it relies on delivery happening within
         * the call.
         */
        void push(VideoBuffer frame) { raiseFrame(frame); }
        public void initialize(VideoCaptureInitializeArgs args) { }
        /**
         * Reports ready as soon as it is started.
         */
        public void start() { raiseReady(); }
        public void stop() { }
        public void destroy() { }
        public String[] getDeviceNames() { return new String[] { "frames" }; }
        public String getLabel() { return "frames"; }
        public Object getPreviewControl() { return null; }
        public int getFrontDeviceNumber() { return 0; }
        public int getRearDeviceNumber() { return 0; }
        public void switchToDeviceNumber(int deviceNumber) { }
    }

    /** An audio capture provider that raises the frames it is given. */
    static class SampleSource extends AudioCaptureProvider {
        /**
         * Unlike FrameSource, start raises nothing here; audio flows only when push is called.
         */
        void push(AudioBuffer frame) { raiseFrame(frame); }
        public void initialize(AudioCaptureInitializeArgs args) { }
        public void start() { }
        public void stop() { }
        public void destroy() { }
        public String[] getDeviceNames() { return new String[] { "samples" }; }
        public String getLabel() { return "samples"; }
        public void switchToDeviceNumber(int deviceNumber) { }
    }

    /**
     * Reads the callback results straight after getMedia returns, so it expects getMedia to report
     * before returning. Any failure is asserted first, with its text as the message.
     */
    private static LocalMediaStream getMedia(GetMediaArgs args) throws Exception {
        final LocalMediaStream[] result = new LocalMediaStream[1];
        final Exception[] failure = new Exception[1];
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
            public void invoke(GetMediaSuccessArgs e) { result[0] = e.getLocalStream(); }
        });
        args.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
            public void invoke(GetMediaFailureArgs e) { failure[0] = e.getException(); }
        });
        UserMedia.getMedia(args);
        assertNull(String.valueOf(failure[0]), failure[0]);
        assertNotNull(result[0]);
        return result[0];
    }

    /**
     * Factories for A's renderers, so that C's should be the only speaker line that opens during
     * linking.
     */
    private static final EmptyFunction<AudioRenderProvider> NO_AUDIO_RENDER = new EmptyFunction<AudioRenderProvider>() {
        public AudioRenderProvider invoke() { return new NullAudioRenderProvider(); }
    };
    private static final EmptyFunction<VideoRenderProvider> NO_VIDEO_RENDER = new EmptyFunction<VideoRenderProvider>() {
        public VideoRenderProvider invoke() { return new NullVideoRenderProvider(); }
    };

    private static Conference conference(String id, LocalMediaStream stream) throws Exception {
        // Every conference carries an audio and a video stream over the same LocalMediaStream.
        return new Conference(id, new Stream[] { new AudioStream(stream), new VideoStream(stream) });
    }

    private static Mixer mixer(String name) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(name)) {
                return AudioSystem.getMixer(info);
            }
        }
        // Fails the test instead of returning null when no mixer has the name.
        throw new AssertionError("no mixer " + name);
    }

    /** Share of a block's energy at the frequency (1 for a pure tone there), by the Goertzel filter. */
    private static double toneShare(short[] x, int from, int n, double frequency, double rate) {
        // Runs the Goertzel recurrence s = x + coeff·s1 − s2, where coeff = 2cos(2πf/rate). From
        // the final s1 and s2, power is the squared magnitude at f. For a pure tone of whole
        // periods, 2·power / (n·energy) comes to 1. Example: 440 Hz at 8000 Hz over 200 samples is
        // exactly 11 periods.
        double coeff = 2 * Math.cos(2 * Math.PI * frequency / rate), s1 = 0, s2 = 0, energy = 0;
        for (int i = from; i < from + n; i++) {
            double s = x[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
            energy += (double) x[i] * x[i];
        }
        double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        // A silent block has zero energy and scores 0 instead of dividing by zero.
        return energy == 0 ? 0 : 2 * power / (n * energy);
    }

    /** The colour at the centre of a video control, painted at its frame's size. */
    private static int centreColour(Object control) {
        Component panel = (Component) control;
        // Sizing the component to the frame's 64 × 48 and painting it into an off-screen RGB image
        // makes pixel (32, 24) the frame's centre. The mask drops any bits above the 24 colour
        // bits. The control must be an AWT Component.
        panel.setSize(64, 48);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        return image.getRGB(32, 24) & 0xFFFFFF;
    }

    private static void assertColour(int r, int g, int b, int rgb) {
        String message = String.format("expected about %02x%02x%02x, got %06x", r, g, b, rgb);
        // Each channel may be off by at most 23, which leaves room for lossy JPEG coding.
        assertTrue(message, Math.abs(((rgb >> 16) & 0xFF) - r) < 24);
        assertTrue(message, Math.abs(((rgb >> 8) & 0xFF) - g) < 24);
        assertTrue(message, Math.abs((rgb & 0xFF) - b) < 24);
    }

    @BeforeClass
    public static void registerJpeg() throws Exception {
        // Runs before any conference is built, so every video stream in both tests is created
        // after the JPEG codec is registered.
        VideoStream.registerJpegCodec();
    }

    @Test
    public void middlePeerRelaysAudioAndVideoFromOnePeerToAnother() throws Exception {
        Distributor distributor = new Distributor(true, true);

        // A: the default (sound-card) microphone and a frame source; it renders nothing itself.
        GetMediaArgs aArgs = new GetMediaArgs(true, true);
        FrameSource camera = new FrameSource();
        aArgs.setVideoCaptureProvider(camera);
        aArgs.setCreateAudioRenderProvider(NO_AUDIO_RENDER);
        aArgs.setCreateVideoRenderProvider(NO_VIDEO_RENDER);
        LocalMediaStream aMedia = getMedia(aArgs);
        // C: captures nothing, renders with the desktop defaults (speaker and panel).
        LocalMediaStream cMedia = getMedia(new GetMediaArgs(false, false));

        Mixer speaker = mixer(StandInMixerProvider.SPEAKER);
        List<Line> linesBefore = Arrays.asList(speaker.getSourceLines());
        Conference a = conference("a", aMedia), c = conference("c", cMedia);
        // Both middle conferences share the id middle: one is built on the receive stream and
        // linked from a, the other on a send stream and linked to c. c finds its link under that
        // id.
        Conference middleIn = conference("middle", distributor.getReceiveMediaStream());
        Conference middleOut = conference("middle", distributor.getSendMediaStream());
        try {
            // A and C are linked only to the middle conferences, never to each other. The loop
            // below takes the last new line on the speaker mixer to be C's.
            middleOut.link(c);
            a.link(middleIn);
            SpeakerLine line = null;
            for (Line l : speaker.getSourceLines()) {
                if (!linesBefore.contains(l)) {
                    line = (SpeakerLine) l;
                }
            }
            assertNotNull("C opened no speaker line", line);

            // Video: each frame A captures is shown at C.
            Object cVideo = LinkExtensions.getRemoteVideoControl(c.getLink("middle"));
            // Each pushed frame is a solid 64 × 48 colour. Reading the control right after push
            // expects the frame to have crossed both links and been drawn by then.
            camera.push(VideoBuffer.createCustom(64, 48, 255, 0, 0));
            assertColour(255, 0, 0, centreColour(cVideo));
            camera.push(VideoBuffer.createCustom(64, 48, 0, 0, 255));
            assertColour(0, 0, 255, centreColour(cVideo));

            // Audio: C's speaker plays A's microphone tone (wait for half a second of it).
            double frequency = ((MicrophoneLine) mixer(aMedia.getAudioCaptureProvider().getLabel()).getTargetLines()[0]).getFrequency();
            int rate = (int) line.getFormat().getSampleRate();
            long deadline = System.currentTimeMillis() + 10000;
            // At two bytes per sample, rate bytes is half a second of audio. The wait gives up
            // after ten seconds, and the assertion then reports how many bytes arrived.
            while (line.getReceivedByteCount() < rate && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            byte[] bytes = line.getReceivedBytes();
            assertTrue("C's speaker got " + bytes.length + " bytes", bytes.length >= rate);
            short[] samples = new short[bytes.length / 2];
            double sum = 0;
            for (int i = 0; i < samples.length; i++) {
                // Little-endian 16-bit decoding: the low byte is masked so it stays unsigned, and
                // the high byte keeps its sign through the shift.
                samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
                sum += (double) samples[i] * samples[i];
            }
            // The microphone's tone is a quarter of full scale: RMS 8192 / sqrt(2).
            double rms = Math.sqrt(sum / samples.length);
            // The expected RMS is about 5793, and the tolerance of 1000 allows for gaps and
            // trimmed frames.
            assertEquals(8192 / Math.sqrt(2), rms, 1000);
            // Blocks of 25 ms hold whole periods of 440 and 1000 Hz. Most must be the tone; a frame
            // the speaker's queue trims breaks one.
            int n = rate / 40, toneBlocks = 0, blocks = samples.length / n;
            for (int k = 0; k < blocks; k++) {
                // A block counts as the tone when more than 80% of its energy lies at the tone's
                // frequency.
                if (toneShare(samples, k * n, n, frequency, rate) > 0.8) {
                    toneBlocks++;
                }
            }
            assertTrue(toneBlocks + " of " + blocks + " blocks hold the " + frequency + " Hz tone", toneBlocks >= blocks / 2);
        } finally {
            aMedia.stop();
            middleIn.unlink("a");
            middleOut.unlink("c");
        }
    }

    @Test
    public void endingOneSendStreamLeavesTheOthersReceiving() throws Exception {
        Distributor distributor = new Distributor(true, true);
        GetMediaArgs aArgs = new GetMediaArgs(true, true);
        SampleSource microphone = new SampleSource();
        FrameSource camera = new FrameSource();
        aArgs.setAudioCaptureProvider(microphone);
        aArgs.setVideoCaptureProvider(camera);
        aArgs.setCreateAudioRenderProvider(NO_AUDIO_RENDER);
        aArgs.setCreateVideoRenderProvider(NO_VIDEO_RENDER);
        conference("a", getMedia(aArgs)).link(conference("middle", distributor.getReceiveMediaStream()));

        // Two calls give two separate send streams. Both log to one shared list, audio by buffer
        // length and video by frame width, so the list's order is the order of delivery.
        LocalMediaStream first = distributor.getSendMediaStream(), second = distributor.getSendMediaStream();
        final List<String> got = new ArrayList<String>();
        for (final LocalMediaStream send : new LocalMediaStream[] { first, second }) {
            final String name = send == first ? "first" : "second";
            send.addOnAudioCaptured(new DoubleAction<MediaStream, AudioBuffer>() {
                public void invoke(MediaStream s, AudioBuffer b) { got.add(name + " audio " + b.getLength()); }
            });
            send.addOnVideoCaptured(new DoubleAction<MediaStream, VideoBuffer>() {
                public void invoke(MediaStream s, VideoBuffer b) { got.add(name + " video " + b.getWidth()); }
            });
        }
        final AtomicInteger disconnected = new AtomicInteger();
        first.getAudioCaptureProvider().addOnDisconnected(new SingleAction<AudioCaptureDisconnectedArgs>() {
            public void invoke(AudioCaptureDisconnectedArgs e) { disconnected.incrementAndGet(); }
        });
        first.getVideoCaptureProvider().addOnDisconnected(new SingleAction<VideoCaptureDisconnectedArgs>() {
            public void invoke(VideoCaptureDisconnectedArgs e) { disconnected.incrementAndGet(); }
        });

        // One push reaches the first stream and then the second, in the order they were obtained,
        // and audio comes before video because it is pushed first.
        microphone.push(new AudioBuffer(new byte[320]));
        camera.push(VideoBuffer.createBlack(64, 48));
        assertEquals(Arrays.asList("first audio 320", "second audio 320", "first video 64", "second video 64"), got);

        // Stopping the first send stream must raise Disconnected once on each of its two providers
        // and leave them not running, while the second stream keeps receiving.
        first.stop();
        assertEquals(2, disconnected.get());
        assertFalse(first.getAudioCaptureProvider().getIsRunning());
        assertFalse(first.getVideoCaptureProvider().getIsRunning());
        got.clear();
        microphone.push(new AudioBuffer(new byte[320]));
        camera.push(VideoBuffer.createBlack(64, 48));
        assertEquals(Arrays.asList("second audio 320", "second video 64"), got);

        // Its providers are out of the distributor for good: started again, they get nothing.
        LocalStartArgs restart = new LocalStartArgs();
        restart.setAudio(true);
        restart.setVideo(true);
        // Restarting reports the audio provider running again, yet pushes still reach only the
        // second stream.
        first.start(restart);
        assertTrue(first.getAudioCaptureProvider().getIsRunning());
        got.clear();
        microphone.push(new AudioBuffer(new byte[320]));
        camera.push(VideoBuffer.createBlack(64, 48));
        assertEquals(Arrays.asList("second audio 320", "second video 64"), got);
    }
}
