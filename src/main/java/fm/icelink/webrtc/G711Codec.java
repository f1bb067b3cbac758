/*
 * Holds what the G.711 variants share. Subclasses supply only the per-sample mapping between
 * 16-bit samples and 8-bit codes, while this class walks the frame. One BasicAudioPadep splits
 * encoded frames into RTP packets and takes payloads back out of them.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * Base class of the G.711 codecs: 16-bit little-endian PCM at 8 kHz mono, one byte per sample on
 * the wire, 20 ms packets through a BasicAudioPadep.
 */
abstract class G711Codec extends AudioCodec {

    private BasicAudioPadep _padep = new BasicAudioPadep();

    protected G711Codec() {
        super(20, 2);
    }

    /**
     * Encodes one 16-bit sample to its 8-bit code.
     */
    protected abstract byte encodeSample(int sample);

    /**
     * Decodes one 8-bit code to its 16-bit sample.
     */
    protected abstract int decodeSample(byte code);

    @Override
    public AudioBuffer decode(byte[] encodedFrame) {
        // Each code byte becomes one 16-bit sample stored low byte first. For example, 160 code
        // bytes give 320 PCM bytes, and a decoded sample of -2 is written as 0xFE followed by
        // 0xFF.
        byte[] data = new byte[encodedFrame.length * 2];
        for (int i = 0; i < encodedFrame.length; i++) {
            int sample = decodeSample(encodedFrame[i]);
            data[i * 2] = (byte) sample;
            data[i * 2 + 1] = (byte) (sample >> 8);
        }
        return new AudioBuffer(data);
    }

    @Override
    public byte[] encode(AudioBuffer frame) {
        byte[] data = frame.getData();
        byte[] encoded = new byte[frame.getLength() / 2];
        // Samples are read in pairs starting at the frame's index, and an odd trailing byte is
        // left out. The low byte is masked so its sign does not spread, while the high byte keeps
        // its sign: 0xFE, 0xFF gives 0xFFFFFFFE, which is -2 as a short.
        for (int i = 0; i < encoded.length; i++) {
            int offset = frame.getIndex() + i * 2;
            encoded[i] = encodeSample((short) ((data[offset] & 0xFF) | (data[offset + 1] << 8)));
        }
        return encoded;
    }

    @Override
    public byte[] depacketize(RTPPacket packet) {
        return _padep.depacketize(packet);
    }

    @Override
    public RTPPacket[] packetize(byte[] encodedFrame) {
        return _padep.packetize(encodedFrame, getClockRate());
    }

    @Override
    public void destroy() {
    }

    @Override
    public void processRTCP(RTCPPacket[] packets) {
    }
}
