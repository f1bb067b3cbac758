// Stand-in for the maker's core library (package fm.icelink): a link between two conferences in this process.
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class Link extends Dynamic {
    private final Conference _conference;
    private final String _peerId;
    private final long _sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final EnumMap<StreamType, Stream> _negotiatedStreams = new EnumMap<StreamType, Stream>(StreamType.class);
    private final EnumMap<StreamType, Integer> _sequenceNumbers = new EnumMap<StreamType, Integer>(StreamType.class);
    private volatile Link _peer;
    private volatile boolean _up;
    private volatile OfferAnswer _remoteOfferAnswer;
    private volatile SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    private volatile SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
    private volatile SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;

    Link(Conference conference, String peerId) {
        _conference = conference;
        _peerId = peerId;
    }

    public String getPeerId() {
        return _peerId;
    }

    public Conference getConference() {
        return _conference;
    }

    /** The peer's offer or answer, as its OfferAnswer handlers left it. */
    public OfferAnswer getRemoteOfferAnswer() {
        return _remoteOfferAnswer;
    }

    public synchronized void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
    }

    public synchronized void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
    }

    public synchronized void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
    }

    public synchronized void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
    }

    public synchronized void addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        _onOfferAnswer = Delegate.combine(_onOfferAnswer, value);
    }

    /**
     * Sends the packet to the peer's handlers on this thread, stamped with the format's payload
     * type and, if it has none, the next sequence number and the stream's SSRC. Returns the bytes
     * sent (payload + 12-byte header), or 0 when the link is down or the peer lacks the stream.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet) {
        Link peer = _peer;
        if (!_up || peer == null || stream == null || packet == null) {
            return 0;
        }
        StreamType type = stream.getType();
        Stream received = peer.getNegotiatedStream(type);
        if (received == null) {
            return 0;
        }
        if (format != null) {
            packet.setPayloadType((byte) format.getPayloadType());
        }
        if (packet.getSequenceNumber() < 0) {
            packet.setSequenceNumber(nextSequenceNumber(type));
        }
        if (packet.getSynchronizationSource() == 0) {
            packet.setSynchronizationSource(stream.getSynchronizationSource());
        }
        int bytes = (packet.getPayload() == null ? 0 : packet.getPayload().length) + 12;
        // Delivery here is a direct call into the peer's handlers in this process, so the packet
        // crosses no network and is not encrypted. The library instead sends it out over its
        // network transport.
        Stream peerStream = peer._conference.findStream(type);
        if (peerStream != null) {
            peerStream.raiseLinkReceiveRTP(new StreamLinkReceiveRTPArgs(peer, received, packet));
        }
        Stream.raise(peer._onReceiveRTP, new LinkReceiveRTPArgs(received, packet), "ReceiveRTP");
        received.setLastSequenceNumber(packet.getSequenceNumber());
        return bytes;
    }

    /** Sends the packets to the peer's ReceiveRTCP handlers on this thread. */
    public void sendRTCP(Stream stream, RTCPPacket[] packets) {
        Link peer = _peer;
        if (!_up || peer == null || stream == null) {
            return;
        }
        Stream received = peer.getNegotiatedStream(stream.getType());
        if (received != null) {
            Stream.raise(peer._onReceiveRTCP, new LinkReceiveRTCPArgs(received, packets), "ReceiveRTCP");
        }
    }

    private Stream getNegotiatedStream(StreamType type) {
        synchronized (_negotiatedStreams) {
            return type == null ? null : _negotiatedStreams.get(type);
        }
    }

    private int nextSequenceNumber(StreamType type) {
        synchronized (_sequenceNumbers) {
            Integer last = _sequenceNumbers.get(type);
            int next = last == null ? 0 : (last + 1) & 0xFFFF;
            _sequenceNumbers.put(type, next);
            return next;
        }
    }

    /** Runs init, offer/answer and link-up for two fresh links; offerer's conference made the call. */
    static void connect(Link offerer, Link answerer) {
        offerer._peer = answerer;
        answerer._peer = offerer;
        Stream[] offerStreams = offerer._conference.getStreams();
        Stream[] answerStreams = answerer._conference.getStreams();
        for (Stream stream : offerStreams) {
            stream.raiseLinkInit(new StreamLinkInitArgs(offerer));
        }
        for (Stream stream : answerStreams) {
            stream.raiseLinkInit(new StreamLinkInitArgs(answerer));
        }

        // The offer and the answer pass straight between the two links in memory, with no
        // signalling step. In the library, the application relays each offer or answer to the
        // remote side itself, and the link comes up only after the remote side has answered.
        answerer._remoteOfferAnswer = offerer.createOfferAnswer(offerStreams, null);
        offerer._remoteOfferAnswer = answerer.createOfferAnswer(answerStreams, offerStreams);

        // negotiated formats: the offer's formats the answer also has, in offer order, with the offer's payload types
        for (Stream offered : offerStreams) {
            Stream answered = answerer._conference.findStream(offered.getType());
            if (answered == null || offered.getType() == null || offerer.getNegotiatedStream(offered.getType()) != null) {
                continue;
            }
            StreamFormat[] formats = offered.getFormats();
            int[] payloadTypes = assignPayloadTypes(formats, null);
            ArrayList<StreamFormat> common = new ArrayList<StreamFormat>();
            for (int i = 0; i < formats.length; i++) {
                if (indexOfMatch(answered.getFormats(), formats[i]) >= 0) {
                    common.add(formats[i].negotiated(payloadTypes[i]));
                }
            }
            StreamFormat[] negotiated = common.toArray(new StreamFormat[0]);
            synchronized (offerer._negotiatedStreams) {
                offerer._negotiatedStreams.put(offered.getType(), new Stream(offered.getType(), negotiated, EncryptionMode.Default));
            }
            synchronized (answerer._negotiatedStreams) {
                answerer._negotiatedStreams.put(offered.getType(), new Stream(offered.getType(), negotiated.clone(), EncryptionMode.Default));
            }
        }

        offerer._up = true;
        answerer._up = true;
        for (Stream stream : offerStreams) {
            stream.raiseLinkUp(new StreamLinkUpArgs(offerer, stream, offerer.getNegotiatedStream(stream.getType())));
        }
        for (Stream stream : answerStreams) {
            stream.raiseLinkUp(new StreamLinkUpArgs(answerer, stream, answerer.getNegotiatedStream(stream.getType())));
        }
    }

    Link getPeer() {
        return _peer;
    }

    /** Marks both links down, then raises LinkDown on the streams of each side. */
    static void disconnect(Link local, Link remote) {
        local._up = false;
        remote._up = false;
        for (Stream stream : local._conference.getStreams()) {
            stream.raiseLinkDown(new StreamLinkDownArgs(local));
        }
        for (Stream stream : remote._conference.getStreams()) {
            stream.raiseLinkDown(new StreamLinkDownArgs(remote));
        }
    }

    /**
     * Builds the SDP for the local streams, lets the OfferAnswer handlers rewrite it and returns
     * the result. For an answer, offerStreams gives the payload types of matching formats.
     */
    private OfferAnswer createOfferAnswer(Stream[] streams, Stream[] offerStreams) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        // The SDP holds a fixed loopback address and port, plus only m= and rtpmap lines. It has
        // none of the ICE credentials that the library's own offers and answers carry.
        sdp.append("o=- ").append(_sessionId).append(" 1 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        for (Stream stream : streams) {
            if (stream.getType() == null) {
                continue;
            }
            StreamFormat[] offered = null;
            int[] offeredPayloadTypes = null;
            if (offerStreams != null) {
                for (Stream offerStream : offerStreams) {
                    if (offerStream.getType() == stream.getType()) {
                        offered = offerStream.getFormats();
                        offeredPayloadTypes = assignPayloadTypes(offered, null);
                        break;
                    }
                }
            }
            int[] matched = new int[stream.getFormats().length];
            for (int i = 0; i < matched.length; i++) {
                int index = offered == null ? -1 : indexOfMatch(offered, stream.getFormats()[i]);
                matched[i] = index < 0 ? -1 : offeredPayloadTypes[index];
            }
            int[] payloadTypes = assignPayloadTypes(stream.getFormats(), matched);
            String media = stream.getType() == StreamType.Application ? SDPMediaType.getApplication() : stream.getType().name().toLowerCase(Locale.ROOT);
            sdp.append("m=").append(media).append(" 9 RTP/AVP");
            for (int payloadType : payloadTypes) {
                sdp.append(' ').append(payloadType);
            }
            sdp.append("\r\n");
            for (int i = 0; i < payloadTypes.length; i++) {
                StreamFormat format = stream.getFormats()[i];
                sdp.append("a=rtpmap:").append(payloadTypes[i]).append(' ').append(format.getEncodingName()).append('/').append(format.getClockRate());
                if (format.getEncodingParameters() != null && !format.getEncodingParameters().isEmpty()) {
                    sdp.append('/').append(format.getEncodingParameters());
                }
                sdp.append("\r\n");
            }
        }
        LinkOfferAnswerArgs args = new LinkOfferAnswerArgs(new OfferAnswer(sdp.toString()));
        Stream.raise(_onOfferAnswer, args, "OfferAnswer");
        return new OfferAnswer(args.getOfferAnswer().getSdpMessage());
    }

    /**
     * Payload types for the formats: fixed[i] if given (>= 0), else the static one, else the
     * next free number from 96 up.
     */
    private static int[] assignPayloadTypes(StreamFormat[] formats, int[] fixed) {
        int[] payloadTypes = new int[formats.length];
        HashSet<Integer> used = new HashSet<Integer>();
        for (int i = 0; i < formats.length; i++) {
            payloadTypes[i] = fixed != null && fixed[i] >= 0 ? fixed[i] : formats[i].getStaticPayloadType();
            if (payloadTypes[i] >= 0) {
                used.add(payloadTypes[i]);
            }
        }
        int next = 96;
        for (int i = 0; i < formats.length; i++) {
            if (payloadTypes[i] < 0) {
                while (used.contains(next)) {
                    next++;
                }
                payloadTypes[i] = next;
                used.add(next);
            }
        }
        return payloadTypes;
    }

    private static int indexOfMatch(StreamFormat[] formats, StreamFormat format) {
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].matches(format)) {
                return i;
            }
        }
        return -1;
    }
}
