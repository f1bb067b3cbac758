/*
 * Converts between linear samples and A-law bytes, one sample at a time, for G711Codec.
 */
package fm.icelink.webrtc;

/**
 * G.711 A-law codec.
 */
public class PcmaCodec extends G711Codec {

    @Override
    protected byte encodeSample(int sample) {
        int sign = sample >= 0 ? 0x80 : 0;
        if (sign == 0) {
            // A negative sample becomes its magnitude minus one, so -32768 maps to 32767 and -1
            // maps to 0.
            sample = -sample - 1;
        }
        // Drops the three low bits, leaving a 12-bit magnitude; for example 8000 becomes 1000.
        sample = java.lang.Math.min(sample, 32767) >> 3;
        int exponent = 0;
        // For 1000 the loop stops at exponent 5, the first step where 32 << exponent (1024)
        // exceeds the value.
        while (sample >= 32 << exponent && exponent < 7) {
            exponent++;
        }
        int mantissa = exponent == 0 ? sample >> 1 : (sample >> exponent) & 0x0F;
        // 8000 encodes as (0x80 | 0x50 | 0x0F) ^ 0x55 = 0x8A; the XOR with 0x55 is the standard
        // A-law bit inversion.
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
    }

    @Override
    protected int decodeSample(byte code) {
        int value = (code ^ 0x55) & 0xFF;
        int exponent = (value & 0x70) >> 4;
        int sample = ((value & 0x0F) << 4) + 8;
        if (exponent > 0) {
            // 0x8A decodes to exponent 5 and (248 + 256) << 4 = 8064, close to the original 8000;
            // code 0xD5 decodes to 8, so 0 never comes back exactly.
            sample = (sample + 0x100) << (exponent - 1);
        }
        return (value & 0x80) != 0 ? sample : -sample;
    }
}
