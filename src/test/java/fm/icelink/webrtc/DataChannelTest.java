/*
 * Runs data channels end to end between conferences in the same process. Each conference carries
 * one DataChannelStream, and linking two conferences runs the offer/answer between them. Text sent
 * with LinkExtensions or ConferenceExtensions should arrive only at the peer's channel with the
 * same label. The received helper collects receive events into a list. The tests check those lists
 * straight after sending, so they expect delivery to have finished when sendData returns. Later
 * tests cover the SDP lines that announce channels, codec registration checks, and where
 * exceptions thrown by a receive handler go.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.EmptyFunction;
import fm.IntegerMap;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.Stream;
import fm.icelink.UnhandledExceptionArgs;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DataChannelTest {

    /** Keeps every DataChannelReceiveArgs a channel raises. */
    private static List<DataChannelReceiveArgs> received(DataChannelInfo channel) {
        final List<DataChannelReceiveArgs> list = new ArrayList<DataChannelReceiveArgs>();
        // The list is returned empty and fills in arrival order as the channel raises receive
        // events.
        channel.setOnReceive(new SingleAction<DataChannelReceiveArgs>() {
            public void invoke(DataChannelReceiveArgs e) {
                list.add(e);
            }
        });
        return list;
    }

    /**
     * Puts all the given channels in a single DataChannelStream, so they share one stream. The id
     * is what the peer later passes to getLink to find its side of the link.
     */
    private static Conference conference(String id, DataChannelInfo... channels) throws Exception {
        return new Conference(id, new Stream[] { new DataChannelStream(channels) });
    }

    @Test
    public void textReachesThePeersChannelWithTheSameLabel() throws Exception {
        DataChannelInfo aChat = new DataChannelInfo("chat"), aFiles = new DataChannelInfo("files");
        DataChannelInfo bChat = new DataChannelInfo("chat"), bFiles = new DataChannelInfo("files");
        List<DataChannelReceiveArgs> aChatGot = received(aChat), aFilesGot = received(aFiles);
        List<DataChannelReceiveArgs> bChatGot = received(bChat), bFilesGot = received(bFiles);
        Conference a = conference("a", aChat, aFiles);
        Conference b = conference("b", bChat, bFiles);
        Link ab = a.link(b);
        // a.link(b) returns a's side of the link; b's side is looked up by the id a was built
        // with.
        Link ba = b.getLink("a");

        // A positive return means the send succeeded. Only b's chat channel may fire, and the
        // event must carry the receiver's own channel, link and conference, not the sender's.
        assertTrue(LinkExtensions.sendData(ab, aChat, "hello") > 0);
        assertEquals(1, bChatGot.size());
        assertEquals("hello", bChatGot.get(0).getData());
        assertSame(bChat, bChatGot.get(0).getChannelInfo());
        assertSame(ba, bChatGot.get(0).getLink());
        assertSame(b, bChatGot.get(0).getConference());
        assertTrue(bFilesGot.isEmpty());

        // The reverse direction, on the other label, shows that routing by label works both ways
        // and that a's receive event names ab as its link.
        LinkExtensions.sendData(ba, bFiles, "back");
        assertEquals(1, aFilesGot.size());
        assertEquals("back", aFilesGot.get(0).getData());
        assertSame(ab, aFilesGot.get(0).getLink());
        assertSame(a, aFilesGot.get(0).getConference());
        assertTrue(aChatGot.isEmpty());

        // Longer than one packet's payload (1045 bytes), with multi-byte characters: one message, whole.
        StringBuilder text = new StringBuilder();
        // This gives 700 digit-and-é pairs, 1400 characters. In UTF-8 that is 700 × (1 + 2) = 2100
        // bytes, more than one payload. So it must still arrive as a single, whole event.
        for (int i = 0; i < 700; i++) {
            text.append(i % 10).append('\u00e9');
        }
        LinkExtensions.sendData(ab, aFiles, text.toString());
        assertEquals(1, bFilesGot.size());
        assertEquals(text.toString(), bFilesGot.get(0).getData());
        // bChat still holds only the first hello, so the large message went to no other label.
        assertEquals(1, bChatGot.size());
    }

    @Test
    public void conferenceSendDataGoesToEveryPeer() throws Exception {
        DataChannelInfo aChat = new DataChannelInfo("chat");
        DataChannelInfo bChat = new DataChannelInfo("chat"), cChat = new DataChannelInfo("chat");
        List<DataChannelReceiveArgs> bGot = received(bChat), cGot = received(cChat);
        Conference a = conference("a", aChat);
        a.link(conference("b", bChat));
        a.link(conference("c", cChat));

        // The result maps each linked peer id to that link's send result. With peers b and c,
        // there are two entries and both are positive.
        IntegerMap result = ConferenceExtensions.sendData(a, aChat, "to all");
        assertEquals(2, result.size());
        assertTrue(result.get("b") > 0);
        assertTrue(result.get("c") > 0);
        assertEquals("to all", bGot.get(0).getData());
        assertEquals("to all", cGot.get(0).getData());

        // The overload that takes a peer id sends over that link only, so b's list stays at one
        // entry. An id with no link, d, gives -1 instead of throwing.
        assertTrue(ConferenceExtensions.sendData(a, aChat, "one", "c") > 0);
        assertEquals("one", cGot.get(1).getData());
        assertEquals(1, bGot.size());
        assertEquals(-1, ConferenceExtensions.sendData(a, aChat, "nobody", "d"));
    }

    @Test
    public void offerAnswerAnnouncesChannelsAndUnannouncedLabelsGetNothing() throws Exception {
        DataChannelInfo aChat = new DataChannelInfo("chat");
        DataChannelInfo bChat = new DataChannelInfo("chat"), bFiles = new DataChannelInfo("files");
        List<DataChannelReceiveArgs> bChatGot = received(bChat), bFilesGot = received(bFiles);
        Conference a = conference("a", aChat);
        Conference b = conference("b", bChat, bFiles);
        Link ab = a.link(b);

        // a's link holds b's answer, b's link a's offer, as their OfferAnswer handlers left them.
        String answer = ab.getRemoteOfferAnswer().getSdpMessage();
        for (DataChannelInfo channel : new DataChannelInfo[] { bChat, bFiles }) {
            // Each channel in b's answer gets four a=ssrc lines keyed by its synchronization
            // source: cname, msid with the label twice, mslabel and label, each ending in CRLF.
            String ssrc = "a=ssrc:" + channel.getSynchronizationSource() + " ";
            String label = channel.getLabel();
            assertTrue(answer, answer.contains(ssrc + "cname:" + channel.getCname() + "\r\n"));
            assertTrue(answer, answer.contains(ssrc + "msid:" + label + " " + label + "\r\n"));
            assertTrue(answer, answer.contains(ssrc + "mslabel:" + label + "\r\n"));
            assertTrue(answer, answer.contains(ssrc + "label:" + label + "\r\n"));
        }
        String offer = b.getLink("a").getRemoteOfferAnswer().getSdpMessage();
        assertTrue(offer, offer.contains("a=ssrc:" + aChat.getSynchronizationSource() + " label:chat\r\n"));
        // a has no files channel, so that word must not appear anywhere in its offer.
        assertFalse(offer, offer.contains("files"));

        // a never announced "files": text on such a channel reaches nobody at b.
        LinkExtensions.sendData(ab, new DataChannelInfo("files"), "lost");
        LinkExtensions.sendData(ab, aChat, "kept");
        assertTrue(bFilesGot.isEmpty());
        assertEquals(1, bChatGot.size());
        assertEquals("kept", bChatGot.get(0).getData());
    }

    @Test
    public void registerCodecChecksAndOffersTheCodec() throws Exception {
        EmptyFunction<DataChannelCodec> create = new EmptyFunction<DataChannelCodec>() {
            public DataChannelCodec invoke() {
                return new GoogleDataCodec();
            }
        };
        // Each row holds a name, a clock rate and a payload type: a null name, a negative rate,
        // type 128, and the range ends 72 and 76. Any exception counts as a refusal.
        Object[][] refused = {
            { null, 1000, 77 }, { "x-text", -1, 77 }, { "x-text", 1000, 128 }, { "x-text", 1000, 72 }, { "x-text", 1000, 76 },
        };
        for (Object[] args : refused) {
            try {
                DataChannelStream.registerCodec((String) args[0], (Integer) args[1], (Integer) args[2], create);
                fail("accepted " + java.util.Arrays.toString(args));
            } catch (Exception expected) {
            }
        }

        // Accepted, with its static payload type, and offered first (preferred) by streams built afterwards.
        DataChannelStream.registerCodec("x-text", 1000, 77, create, true);
        DataChannelInfo aChat = new DataChannelInfo("chat"), bChat = new DataChannelInfo("chat");
        List<DataChannelReceiveArgs> bGot = received(bChat);
        Link ab = conference("a", aChat).link(conference("b", bChat));
        String answer = ab.getRemoteOfferAnswer().getSdpMessage();
        // The answer must list 77 right after RTP/AVP on the application line, with an rtpmap line
        // of the form name/clock rate.
        assertTrue(answer, answer.contains("m=application 9 RTP/AVP 77 "));
        assertTrue(answer, answer.contains("a=rtpmap:77 x-text/1000\r\n"));
        LinkExtensions.sendData(ab, aChat, "via x-text");
        assertEquals("via x-text", bGot.get(0).getData());
    }

    @Test
    public void receiveHandlerExceptionGoesToUnhandledExceptionHandlers() throws Exception {
        DataChannelInfo aChat = new DataChannelInfo("chat"), bChat = new DataChannelInfo("chat");
        final RuntimeException boom = new RuntimeException("boom");
        final List<String> texts = new ArrayList<String>();
        // The handler records the text before throwing, so texts shows that both messages were
        // delivered even though each handler call failed.
        bChat.setOnReceive(new SingleAction<DataChannelReceiveArgs>() {
            public void invoke(DataChannelReceiveArgs e) {
                texts.add(e.getData());
                throw boom;
            }
        });
        final List<Exception> first = new ArrayList<Exception>(), second = new ArrayList<Exception>();
        // Two handlers are added and the second marks the exception handled. Both must still see
        // the exception, and both must see it again on the second message.
        bChat.addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>() {
            public void invoke(UnhandledExceptionArgs e) {
                first.add(e.getException());
            }
        });
        bChat.addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>() {
            public void invoke(UnhandledExceptionArgs e) {
                second.add(e.getException());
                e.setHandled(true);
            }
        });
        Link ab = conference("a", aChat).link(conference("b", bChat));

        // The sender is not disturbed, and every handler gets the exception, each time.
        assertTrue(LinkExtensions.sendData(ab, aChat, "one") > 0);
        assertTrue(LinkExtensions.sendData(ab, aChat, "two") > 0);
        assertEquals(java.util.Arrays.asList("one", "two"), texts);
        assertEquals(2, first.size());
        assertSame(boom, first.get(0));
        assertEquals(2, second.size());
        assertSame(boom, second.get(1));
    }
}
