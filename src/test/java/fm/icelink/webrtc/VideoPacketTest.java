/*
 * Covers packet handling on the video path. Vp8Padep splits a VP8 frame into RTP packets and
 * reassembles it, through sequence-number wraparound, reordering, loss and recovery on a key
 * frame. RedPacket parses a RED payload. Over two linked in-process conferences, the tests check
 * PLI feedback on sequence gaps and the unwrapping of RED-wrapped JPEG packets before rendering.
 * linkVideo sets the fields stream and peerLink, so a test that uses them must call it first.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class VideoPacketTest {

    /**
     * Fills the frame with i * 7 truncated to a byte, so nearby positions differ and a reordered
     * or lost chunk shows up in the comparison; the first byte is then set on its own.
     */
    private static byte[] frame(int length, int first) {
        byte[] frame = new byte[length];
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) (i * 7);
        }
        frame[0] = (byte) first; // lowest bit 1: not a key frame
        return frame;
    }

    private static RTPPacket[] packetize(Vp8Padep padep, byte[] frame, int firstSequenceNumber) {
        RTPPacket[] packets = padep.packetize(frame, 90000);
        for (int i = 0; i < packets.length; i++) {
            // Sequence numbers are set here and masked to 16 bits, so a start of 65534 gives
            // 65534, 65535 and 0.
            packets[i].setSequenceNumber((firstSequenceNumber + i) & 0xFFFF);
        }
        return packets;
    }

    /**
     * Feeds the packets to the receiver in the given order and returns the one frame they
     * complete, or null if none completes; a second completed frame fails the test.
     */
    private static byte[] depacketize(Vp8Padep padep, RTPPacket... packets) {
        byte[] result = null;
        for (RTPPacket packet : packets) {
            byte[] frame = padep.depacketize(packet);
            if (frame != null) {
                assertNull("only the last packet completes the frame", result);
                result = frame;
            }
        }
        return result;
    }

    @Test
    public void vp8FrameComesBackWholeInOrderAndOutOfOrder() throws Exception {
        Vp8Padep sender = new Vp8Padep();
        Vp8Padep receiver = new Vp8Padep();
        byte[] first = frame(2500, 1);
        RTPPacket[] packets = packetize(sender, first, 65534); // wraps past 65535
        long firstTimestamp = packets[0].getTimestamp();
        // With at most 1050 payload bytes per packet, the 2500-byte frame takes three packets.
        assertEquals(3, packets.length);
        for (RTPPacket packet : packets) {
            assertTrue(packet.getPayload().length <= 1050);
        }
        assertArrayEquals(first, depacketize(receiver, packets));

        byte[] second = frame(2200, 3);
        // The sleep lets time pass, so the second frame's timestamp is strictly later than the
        // first's.
        Thread.sleep(30);
        packets = packetize(sender, second, 1);
        assertTrue("a later frame has a later timestamp", packets[0].getTimestamp() > firstTimestamp);
        // The packets are delivered last, first, then middle: the frame completes only on the
        // middle packet, and since no packet is missing no violation is recorded.
        assertArrayEquals(second, depacketize(receiver, packets[2], packets[0], packets[1]));
        assertFalse(receiver.getSequenceNumberingViolated());
    }

    @Test
    public void vp8MissingPacketAgesOutAndMarksViolation() {
        Vp8Padep sender = new Vp8Padep();
        Vp8Padep receiver = new Vp8Padep();
        RTPPacket[] lossy = packetize(sender, frame(2500, 1), 200);
        // Packet 201 is held back, so the frame spanning 200 to 202 cannot complete.
        assertNull(depacketize(receiver, lossy[0], lossy[2]));

        byte[] next = frame(1500, 1);
        // The next frame uses 203 and 204 and completes on its own; the gap left by the incomplete
        // frame sets the violation flag.
        assertArrayEquals(next, depacketize(receiver, packetize(sender, next, 203)));
        assertTrue(receiver.getSequenceNumberingViolated());
        // The late packet 201 completes nothing, because the packets it belonged with have already
        // been dropped.
        assertNull("the aged packets are gone", receiver.depacketize(lossy[1]));

        byte[] key = frame(1500, 0);
        // First byte 0 has its lowest bit clear, so this is a key frame, and it uses numbers 205
        // and 206.
        assertArrayEquals(key, depacketize(receiver, packetize(sender, key, 205)));
        assertFalse("a key frame clears the violation", receiver.getSequenceNumberingViolated());
    }

    @Test
    public void redParsesARedundantBlockWithATimestampOffset() {
        // Offset 161 and length 3 share the third header byte: 0x84 | 0x00.
        byte[] bytes = { (byte) 0xE0, 0x02, (byte) 0x84, 0x03, 0x60, 1, 2, 3, 4, 5 };
        // 0xE0 sets the follow bit with payload type 0x60. The next 24 bits hold a 14-bit offset
        // (161) and a 10-bit length (3). 0x60 is the final header, with the follow bit clear.
        // Payload bytes 1, 2 and 3 form the redundant block, and the remaining 4 and 5 form the
        // primary block.
        RedBlock[] blocks = RedPacket.parse(bytes).getBlocks();
        assertEquals(2, blocks.length);
        assertEquals(161, blocks[0].getTimestampOffset());
        assertArrayEquals(new byte[] { 1, 2, 3 }, blocks[0].getPayload());
        assertArrayEquals(new byte[] { 4, 5 }, blocks[1].getPayload());
    }

    /**
     * Set by linkVideo: the sending conference's VideoStream, which is passed to sendRTP.
     */
    private VideoStream stream;
    /**
     * Set by linkVideo: the receiving conference's link back to the sender, used to watch the RTP
     * it receives.
     */
    private Link peerLink;

    /** Two linked conferences with a VideoStream each; the second renders into the given list. */
    private Link linkVideo(final List<VideoBuffer> rendered) throws Exception {
        // The JPEG codec is registered before any VideoStream is created.
        VideoStream.registerJpegCodec();
        LocalMediaStream local = new LocalMediaStream();
        LocalMediaStream remote = new LocalMediaStream();
        // The receiving side's render provider only records frames, so tests can count and inspect
        // what was decoded.
        remote.setCreateVideoRenderProvider(() -> new VideoRenderProvider() {
            public void initialize(VideoRenderInitializeArgs args) {}
            public void render(VideoBuffer frame) { rendered.add(frame); }
            public void destroy() {}
            public Object getControl() { return null; }
        });
        stream = new VideoStream(local);
        Conference a = new Conference("a", new Stream[] { stream });
        Conference b = new Conference("b", new Stream[] { new VideoStream(remote) });
        // a.link(b) returns the sending link; b's link named "a" is the receiving end.
        Link link = a.link(b);
        peerLink = b.getLink("a");
        return link;
    }

    /**
     * A three-byte payload under a fixed ssrc of 1234, which the PLI test expects back as the
     * media source.
     */
    private static RTPPacket packet(int sequenceNumber) {
        RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
        packet.setSequenceNumber(sequenceNumber);
        packet.setSynchronizationSource(1234);
        return packet;
    }

    @Test
    public void skippedSequenceNumberSendsOneThrottledPli() throws Exception {
        Link link = linkVideo(new ArrayList<VideoBuffer>());
        final List<RTCPPacket> feedback = new ArrayList<RTCPPacket>();
        link.addOnReceiveRTCP(e -> feedback.addAll(Arrays.asList(e.getPackets())));

        // 10 and 11 are consecutive, so no feedback is sent.
        link.sendRTP(stream, null, packet(10));
        link.sendRTP(stream, null, packet(11));
        assertEquals(0, feedback.size());
        // 12 is skipped, so one PLI naming ssrc 1234 comes back over the link.
        link.sendRTP(stream, null, packet(13));
        assertEquals(1, feedback.size());
        assertEquals(1234, ((RTCPPliPacket) feedback.get(0)).getMediaSourceSynchronizationSource());
        // 14 is skipped too, but this gap falls within the one-second throttle.
        link.sendRTP(stream, null, packet(15));
        assertEquals("a second gap within a second sends no PLI", 1, feedback.size());

        // After more than a second, the gap at 16 is allowed to raise a second PLI.
        Thread.sleep(1100);
        link.sendRTP(stream, null, packet(17));
        assertEquals(2, feedback.size());
    }

    @Test
    public void redWrappedPacketIsUnwrappedBeforeDecoding() throws Exception {
        List<VideoBuffer> rendered = new ArrayList<VideoBuffer>();
        Link link = linkVideo(rendered);
        // The RED payload type is read from the rtpmap line of the remote SDP instead of being
        // fixed in the test.
        Matcher red = Pattern.compile("a=rtpmap:(\\d+) red/90000").matcher(link.getRemoteOfferAnswer().getSdpMessage());
        assertTrue(red.find());

        final List<Byte> receivedTypes = new ArrayList<Byte>();
        peerLink.addOnReceiveRTP(e -> receivedTypes.add(e.getPacket().getPayloadType()));
        JpegCodec jpeg = new JpegCodec();
        RTPPacket[] packets = jpeg.packetize(jpeg.encode(VideoBuffer.createCustom(16, 8, 200, 40, 40)));
        for (RTPPacket packet : packets) {
            // Each JPEG payload is wrapped as a single RED block that names the JPEG payload type
            // with a zero timestamp offset, and is then sent under the RED payload type.
            packet.setPayload(new RedPacket(new RedBlock[] { new RedBlock((byte) VideoStream.getJpegPayloadType(), (short) 0, packet.getPayload()) }).getBytes());
            packet.setPayloadType((byte) Integer.parseInt(red.group(1)));
            link.sendRTP(stream, null, packet);
        }
        // The packets of the single encoded frame yield exactly one rendered frame.
        assertEquals(1, rendered.size());
        // The receiving link's handler sees the JPEG payload type, so the RED wrapper was removed
        // before the event was raised.
        assertEquals(VideoStream.getJpegPayloadType(), (int) receivedTypes.get(0));
        int rgb = ImageUtility.bufferToBufferedImage(rendered.get(0)).getRGB(8, 4);
        // A tolerance of 12 per channel allows for JPEG's lossy coding of the 200, 40, 40 colour.
        assertEquals(200, (rgb >> 16) & 0xFF, 12);
        assertEquals(40, (rgb >> 8) & 0xFF, 12);
        assertEquals(40, rgb & 0xFF, 12);
    }
}
