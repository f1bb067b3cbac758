/*
 * Round-trips data-channel infos, data-channel receive args and the local-start argument classes
 * through Serializer's JSON strings. It also checks how deserialization treats a null input, a
 * null field value and field names it does not know.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.NullableInteger;
import org.junit.Test;

public class SerializerTest {

    @Test
    public void dataChannelInfosAndReceiveArgsRoundTrip() throws Exception {
        // The label contains quotes, so the round trip exercises string escaping.
        DataChannelInfo chat = new DataChannelInfo("chat \"quoted\"");
        DataChannelInfo files = new DataChannelInfo("files");
        DataChannelInfo[] infos = Serializer.deserializeDataChannelInfoArray(
                Serializer.serializeDataChannelInfoArray(new DataChannelInfo[] { chat, files }));
        assertEquals(2, infos.length);
        assertEquals(chat.getLabel(), infos[0].getLabel());
        // Comparing ssrc and cname with the originals shows that they are written and read back,
        // not newly made on the reading side.
        assertEquals(chat.getSynchronizationSource(), infos[0].getSynchronizationSource());
        assertEquals(chat.getCname(), infos[0].getCname());
        assertEquals("files", infos[1].getLabel());

        DataChannelReceiveArgs args = new DataChannelReceiveArgs();
        args.setChannelInfo(files);
        // The newline checks that control characters survive escaping.
        args.setData("hello\nworld");
        DataChannelReceiveArgs read = Serializer.deserializeDataChannelReceiveArgs(Serializer.serializeDataChannelReceiveArgs(args));
        assertEquals("hello\nworld", read.getData());
        // The receive args carry the whole channel info, so its ssrc and label come back as well.
        assertEquals(files.getSynchronizationSource(), read.getChannelInfo().getSynchronizationSource());
        assertEquals("files", read.getChannelInfo().getLabel());
    }

    @Test
    public void nullAndUnknownFields() throws Exception {
        // A null string gives a null array, not an exception or an empty array.
        assertNull(Serializer.deserializeDataChannelInfoArray(null));
        // A null ssrc leaves the random one in place; unknown names are ignored.
        DataChannelInfo info = Serializer.deserializeDataChannelInfo("{\"label\":\"x\",\"ssrc\":null,\"other\":[1,2]}");
        assertEquals("x", info.getLabel());
        // Only a non-negative value can be checked here, since the kept ssrc is not known in
        // advance.
        assertTrue(info.getSynchronizationSource() >= 0);
        assertNotNull(info.getCname());
    }

    @Test
    public void localStartArgsKeepTheirMediaSettings() throws Exception {
        LocalStartArgs start = new LocalStartArgs();
        start.setAudio(true);
        start.setVideo(false);
        start.setVideoWidth(640);
        start.setVideoHeight(480);
        start.setVideoFrameRate(15);
        start.setAudioDeviceNumber(new NullableInteger(1));
        LocalStartArgs read = Serializer.deserializeLocalStartArgs(Serializer.serializeLocalStartArgs(start));
        assertTrue(read.getAudio());
        assertFalse(read.getVideo());
        assertEquals(640, read.getVideoWidth());
        assertEquals(480, read.getVideoHeight());
        assertEquals(15, read.getVideoFrameRate());
        // The device number is a NullableInteger, and the 1 set above comes back as a value.
        assertEquals(1, read.getAudioDeviceNumber().getValue());
        // An unset device number is not written, so it stays unset.
        assertFalse(read.getVideoDeviceNumber().getHasValue());

        // A null width is not a value: the default stays.
        LocalStartArgs partial = Serializer.deserializeLocalStartArgs("{\"videoWidth\":null,\"audio\":true}");
        // The result is compared with a fresh instance's width, so the test does not depend on
        // what the default number is.
        assertEquals(new LocalStartArgs().getVideoWidth(), partial.getVideoWidth());
        assertTrue(partial.getAudio());

        LocalStartFailureArgs failure = new LocalStartFailureArgs();
        failure.setException(new Exception("no camera"));
        failure.setVideo(true);
        LocalStartFailureArgs failureRead = Serializer.deserializeLocalStartFailureArgs(Serializer.serializeLocalStartFailureArgs(failure));
        // Only the exception's message is compared, not its type.
        assertEquals("no camera", failureRead.getException().getMessage());
        assertTrue(failureRead.getVideo());

        LocalStartSuccessArgs success = new LocalStartSuccessArgs();
        success.setVideoHeight(720);
        // With only videoHeight set, that single field still survives the round trip.
        assertEquals(720, Serializer.deserializeLocalStartSuccessArgs(Serializer.serializeLocalStartSuccessArgs(success)).getVideoHeight());
    }
}
