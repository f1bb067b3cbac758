/*
 * Converts between linear samples and µ-law bytes, one sample at a time, for G711Codec.
 */
package fm.icelink.webrtc;

/**
 * G.711 µ-law codec.
 */
public class PcmuCodec extends G711Codec {

    @Override
    protected byte encodeSample(int sample) {
        // Bias, then the segment is the position of the highest set bit above bit 7.
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        // The clamp keeps magnitude plus bias within 15 bits; 8000 becomes 8132.
        sample = java.lang.Math.min(sample, 32635) + 0x84;
        int exponent = 7;
        // For 8132 the highest set bit is 0x1000, so exponent ends at 5; 0 plus the bias, 132,
        // ends at exponent 0.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        // Inverting every bit is the µ-law convention: 8000 gives ~0x5F = 0xA0, and 0 gives 0xFF.
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    @Override
    protected int decodeSample(byte code) {
        int value = ~code & 0xFF;
        // 0xA0 decodes to ((15 << 3) + 132) << 5 - 132 = 7932, and 0xFF decodes to 0, since the
        // bias is removed again.
        int sample = ((((value & 0x0F) << 3) + 0x84) << ((value & 0x70) >> 4)) - 0x84;
        return (value & 0x80) != 0 ? -sample : sample;
    }
}
