/*
 * Drives the audio path end to end under Robolectric. A shadowed microphone produces a known tone,
 * two conferences link a talker to a listener, and every byte the shadowed speaker plays is
 * collected. speak() hands out a fixed number of samples and waits until the capture thread goes
 * idle again, then returns only what was played in between. assertHearsTone and assertHearsSilence
 * check both the length and every sample. Tests that make several calls run tearDown between them.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.Stream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioTest {

    /**
     * The audio track listener writes this from another thread, so every read and write holds its
     * lock.
     */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /**
     * Number of samples the microphone may still deliver: the test sets it, and the capture thread
     * counts it down.
     */
    private final AtomicInteger micBudget = new AtomicInteger();
    /**
     * micSample indexes the tone and is reset before each speak; idleReads counts reads that
     * delivered nothing, which is how the test sees that the capture thread has caught up.
     */
    private volatile int micSample, idleReads;
    private volatile Thread micReader;
    private LocalMediaStream talker, listener;
    private Conference a, b;

    /** 500 Hz plus 1000 Hz at 8 kHz; not the same signal with its sign changed. */
    private static int tone(int n) {
        // Its largest magnitude stays below 9000, so it fits a 16-bit sample without clipping.
        return (int) (6000 * Math.sin(2 * Math.PI * n / 16) + 3000 * Math.sin(4 * Math.PI * n / 16 + 1));
    }

    @Before
    public void setUp() {
        // The microphone gives the tone for as many samples as micBudget allows, then nothing. Reads
        // of 700 samples make the encoder regroup them into 160-sample packets.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                micReader = Thread.currentThread();
                // Each read gives at most 700 samples, the buffer's capacity and what is left of
                // the budget; with a large enough buffer, a budget of 1600 is served as 700, 700
                // and 200.
                int samples = Math.min(Math.min(size / 2, 700), micBudget.get());
                for (int i = 0; i < samples; i++, micSample++) {
                    // Samples are written little-endian: the low byte first, then the high byte.
                    data[offset + 2 * i] = (byte) tone(micSample);
                    data[offset + 2 * i + 1] = (byte) (tone(micSample) >> 8);
                }
                if (samples == 0) {
                    idleReads++;
                    // The short sleep stops an empty microphone from spinning the capture thread.
                    try { Thread.sleep(2); } catch (InterruptedException e) { }
                }
                // The budget drops only after the samples are written, so speak() cannot see zero
                // before the last read has filled its buffer.
                micBudget.addAndGet(-samples);
                return samples * 2;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (speaker) { speaker.write(bytes, 0, bytes.length); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Each field is checked for null because a test may fail before call() sets it; tearDown
        // also runs from inside tests, between calls.
        if (a != null) a.unlink("b");
        if (talker != null) talker.stop();
        if (listener != null) listener.stop();
        a = null;
        talker = listener = null;
    }

    private static LocalMediaStream getMedia(boolean audio) throws Exception {
        final LocalMediaStream[] result = new LocalMediaStream[1];
        GetMediaArgs args = new GetMediaArgs(audio, false);
        // The result is read as soon as getMedia returns, so this helper gives null unless
        // onSuccess has already run by then.
        args.setOnSuccess(e -> result[0] = e.getLocalStream());
        UserMedia.getMedia(args);
        return result[0];
    }

    /** Links a talker (microphone) with a listener (speaker only); returns the listener's link. */
    private Link call(int dropPacketProbability, boolean randomizePacketOrder) throws Exception {
        talker = getMedia(true);
        listener = getMedia(false);
        AudioStream talkerStream = new AudioStream(talker);
        // Loss and reordering are set on the talker's stream only; the listener's stream keeps its
        // defaults.
        talkerStream.setDropPacketProbability(dropPacketProbability);
        talkerStream.setRandomizePacketOrder(randomizePacketOrder);
        a = new Conference("a", new Stream[] { talkerStream });
        b = new Conference("b", new Stream[] { new AudioStream(listener) });
        a.link(b);
        // The listener's link is looked up by the talker conference's id, "a".
        return b.getLink("a");
    }

    private byte[] heard() {
        synchronized (speaker) { return speaker.toByteArray(); }
    }

    /** Speaks 1600 samples (10 packets) into the microphone; returns what the speakers played meanwhile. */
    private byte[] speak() throws Exception {
        // Only bytes played after this point are returned, so output from earlier speaks is left
        // out.
        int from = heard().length;
        micSample = 0;
        micBudget.set(1600);
        // Waits for the microphone to use up the whole budget; the same 5-second deadline also
        // bounds the wait for an idle read below.
        long deadline = System.currentTimeMillis() + 5000;
        while (micBudget.get() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(1);
        int idle = idleReads;
        // the capture thread reads again only after the frame went through the call
        while (idleReads == idle && System.currentTimeMillis() < deadline) Thread.sleep(1);
        byte[] all = heard();
        return Arrays.copyOfRange(all, from, all.length);
    }

    private static short sample(byte[] pcm, int i) {
        // The low byte is taken unsigned and the high byte is sign-extended by the shift, so the
        // pair reads back as a signed 16-bit value.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    private void assertHearsTone() throws Exception {
        byte[] pcm = speak();
        // 3200 bytes are 1600 16-bit samples, so nothing was lost or added.
        assertEquals(3200, pcm.length);
        // A tolerance of 400 lets lossy encoding pass but still tells the tone apart from silence
        // or from an inverted copy.
        for (int i = 0; i < 1600; i++) assertEquals(tone(i), sample(pcm, i), 400);
    }

    private void assertHearsSilence() throws Exception {
        byte[] pcm = speak();
        assertEquals(3200, pcm.length);
        // Silence must stay within 8 of zero, so any trace of the tone fails.
        for (int i = 0; i < 1600; i++) assertEquals(0, sample(pcm, i), 8);
    }

    @Test
    public void getMediaStartsTheDefaultMicrophone() throws Exception {
        final ArrayList<String> events = new ArrayList<String>();
        GetMediaArgs args = new GetMediaArgs(true, false);
        args.setOnSuccess(e -> { events.add("success"); talker = e.getLocalStream(); });
        args.setOnFailure(e -> events.add("failure"));
        args.setOnComplete(e -> events.add("complete"));
        UserMedia.getMedia(args);

        // Success comes before complete, and failure never fires.
        assertEquals(Arrays.asList("success", "complete"), events);
        assertEquals(1, talker.getAudioTracks().length);
        assertEquals(MediaStreamTrackKind.Audio, talker.getAudioTrack().getKind());
        assertTrue(talker.getAudioCaptureProvider() instanceof AndroidAudioCaptureProvider);
        assertTrue(talker.getAudioCaptureProvider().getIsRunning());
        assertTrue(talker.getCreateAudioRenderProvider().invoke() instanceof AndroidAudioRenderProvider);
        long deadline = System.currentTimeMillis() + 5000;
        while (idleReads == 0 && System.currentTimeMillis() < deadline) Thread.sleep(1);
        assertTrue("the microphone is read", idleReads > 0);
        talker.stop();
        // stop() must not return while the reader thread is alive; the shadow recorded that thread
        // as micReader on its first read.
        assertFalse("stop returns once the capture thread has left its read", micReader.isAlive());
    }

    @Test
    public void getMediaReportsAMicrophoneThatCannotStart() throws Exception {
        final ArrayList<String> events = new ArrayList<String>();
        AndroidAudioCaptureProvider microphone = new AndroidAudioCaptureProvider();
        // The microphone is given an audio source it cannot start with, which drives getMedia into
        // its failure path.
        microphone.setAudioSource(-5);
        GetMediaArgs args = new GetMediaArgs(true, false);
        args.setAudioCaptureProvider(microphone);
        args.setOnSuccess(e -> events.add("success"));
        args.setOnFailure(e -> events.add(e.getException().getMessage()));
        args.setOnComplete(e -> events.add("complete"));
        UserMedia.getMedia(args);

        // Exactly two events arrive, the failure message and then complete; success never fires.
        assertEquals(events.toString(), 2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("Could not access audio device."));
        assertEquals("complete", events.get(1));
    }

    @Test
    public void toneGoesThroughACallOverPcmuAndPcma() throws Exception {
        for (final String codec : new String[] { "PCMU", "PCMA" }) {
            // PCMU uses payload type 0 and PCMA uses 8; both the SDP check and the received RTP
            // packets are compared against it.
            final int payloadType = codec.equals("PCMU") ? 0 : 8;
            AudioStream.registerCodec(codec, 8000, 1, payloadType, () -> codec.equals("PCMU") ? new PcmuCodec() : new PcmaCodec(), true);
            try {
                Link link = call(0, false);
                final ArrayList<Integer> payloadTypes = new ArrayList<Integer>();
                link.addOnReceiveRTP(e -> payloadTypes.add((int) e.getPacket().getPayloadType()));
                // The answer's audio media line must list this payload type first.
                assertTrue(link.getRemoteOfferAnswer().getSdpMessage().contains("m=audio 9 RTP/AVP " + payloadType + " "));
                MediaStream remote = LinkExtensions.getRemoteStream(link);
                assertEquals(MediaStreamTrackKind.Audio, remote.getAudioTrack().getKind());

                assertHearsTone();
                // 1600 samples at 160 per packet give exactly 10 RTP packets at the listener.
                assertEquals(10, payloadTypes.size());
                assertEquals(Integer.valueOf(payloadType), payloadTypes.get(9));

                a.unlink("b");
                assertTrue(remote.getEnded());
                assertNull(LinkExtensions.getRemoteStream(link));
                // After unlinking, nothing more reaches the speaker.
                assertEquals(0, speak().length);
            } finally {
                AudioStream.registerCodec(codec, 8000, 1, payloadType, () -> codec.equals("PCMU") ? new PcmuCodec() : new PcmaCodec(), false);
                // tearDown runs after each pass, so the next call() starts with new conferences
                // and streams.
                tearDown();
            }
        }
    }

    @Test
    public void muteUnmuteAndToggleLocalAndRemoteAudio() throws Exception {
        Link link = call(0, false);
        final ArrayList<String> events = new ArrayList<String>();
        talker.addOnAudioMuted(s -> events.add("local muted"));
        talker.addOnAudioUnmuted(s -> events.add("local unmuted"));
        MediaStreamTrack remoteTrack = LinkExtensions.getRemoteStream(link).getAudioTrack();
        remoteTrack.addOnRenderMuted(t -> events.add("remote muted"));
        remoteTrack.addOnRenderUnmuted(t -> events.add("remote unmuted"));
        assertHearsTone();

        assertTrue(talker.muteAudio());
        assertTrue(talker.getAudioIsMuted());
        assertHearsSilence();
        assertTrue(talker.unmuteAudio());
        assertHearsTone();
        assertTrue(talker.toggleAudioMute());
        assertHearsSilence();
        assertTrue(talker.toggleAudioMute());
        assertFalse(talker.getAudioIsMuted());
        assertHearsTone();

        assertTrue(LinkExtensions.muteRemoteAudio(link));
        assertTrue(LinkExtensions.remoteAudioIsMuted(link));
        assertHearsSilence();
        assertTrue(LinkExtensions.unmuteRemoteAudio(link));
        assertHearsTone();
        assertTrue(LinkExtensions.toggleRemoteAudioMute(link));
        assertHearsSilence();
        assertTrue(LinkExtensions.toggleRemoteAudioMute(link));
        assertFalse(LinkExtensions.remoteAudioIsMuted(link));
        assertHearsTone();

        // Each mute, unmute and toggle raises exactly one event, in the order of the calls.
        assertEquals(Arrays.asList("local muted", "local unmuted", "local muted", "local unmuted",
                "remote muted", "remote unmuted", "remote muted", "remote unmuted"), events);
    }

    @Test
    public void stereoFramesKeepReachingTheSpeaker() throws Exception {
        AndroidAudioRenderProvider render = new AndroidAudioRenderProvider();
        AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
        args.setClockRate(8000);
        args.setChannels(2);
        render.initialize(args);
        // The speaker plays each frame as soon as it gets it, so the queue never grows.
        for (int i = 0; i < 40; i++) {
            render.render(new AudioBuffer(new byte[640], 0, 640));
        }
        render.destroy();
        // 40 frames of 640 bytes all reach the speaker, so none was held back or dropped.
        assertEquals(40 * 640, heard().length);
    }

    @Test
    public void droppedPacketsAreNotHeardAndReorderedOnesAre() throws Exception {
        // A drop probability of 100 drops every packet, so nothing is heard.
        call(100, false);
        assertEquals(0, speak().length);
        // tearDown unlinks and stops the first pair before the second call makes new streams.
        tearDown();

        call(0, true);
        assertHearsTone();
    }
}
