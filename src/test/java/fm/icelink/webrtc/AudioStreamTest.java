/*
 * Checks that AudioStream.registerCodec refuses a null encoding name, a negative clock rate, a
 * payload type above 127 and both ends of the reserved range 72 to 76, by comparing the exact
 * messages of the exceptions it throws.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

public class AudioStreamTest {

    /**
     * Returns null when the codec is accepted, so a bad value that slips through shows up as a
     * failed comparison against null rather than going unnoticed.
     */
    private static String refusal(String name, int clockRate, int payloadType) {
        try {
            AudioStream.registerCodec(name, clockRate, 1, payloadType, () -> new PcmuCodec(), false);
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void registerCodecRefusesBadNamesClockRatesAndPayloadTypes() {
        assertEquals("Encoding name cannot be null.", refusal(null, 8000, 96));
        assertEquals("Clock rate cannot be negative.", refusal("X-TEST", -1, 96));
        assertEquals("Static payload types cannot be greater than 127.", refusal("X-TEST", 8000, 128));
        assertEquals("Payload types 72-76 are reserved for RTCP conflict avoidance.", refusal("X-TEST", 8000, 72));
        assertEquals("Payload types 72-76 are reserved for RTCP conflict avoidance.", refusal("X-TEST", 8000, 76));
    }
}
