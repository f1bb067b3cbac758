/*
 * Checks that after a LocalMediaStream's audio capture provider is replaced, device-number changes
 * on the old provider no longer reach the stream's handlers, while changes on the new provider do.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class LocalMediaStreamTest {

    @Test
    public void replacedCaptureProviderNoLongerRaisesDeviceChanges() throws Exception {
        LocalMediaStream stream = new LocalMediaStream();
        final ArrayList<Integer> numbers = new ArrayList<Integer>();
        stream.addOnAudioDeviceNumberChanged(e -> numbers.add(e.getDeviceNumber()));
        NullAudioCaptureProvider first = new NullAudioCaptureProvider();
        NullAudioCaptureProvider second = new NullAudioCaptureProvider();
        stream.setAudioCaptureProvider(first);
        first.setDeviceNumber(1);
        stream.setAudioCaptureProvider(second);
        first.setDeviceNumber(2);
        second.setDeviceNumber(3);
        // 1 arrives from the first provider while it is attached and 3 from the second; the 2 set
        // on the detached first provider is dropped.
        assertEquals("[1, 3]", numbers.toString());
    }
}
