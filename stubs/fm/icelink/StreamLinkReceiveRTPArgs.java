// Stand-in for the maker's core library (package fm.icelink): arguments of Stream's LinkReceiveRTP event.
package fm.icelink;

public class StreamLinkReceiveRTPArgs {
    private final Link _link;
    private final Stream _negotiatedStream;
    private final RTPPacket _packet;

    StreamLinkReceiveRTPArgs(Link link, Stream negotiatedStream, RTPPacket packet) {
        _link = link;
        _negotiatedStream = negotiatedStream;
        _packet = packet;
    }

    public Link getLink() {
        return _link;
    }

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    /** The received packet; later handlers see changes made to it. */
    public RTPPacket getPacket() {
        return _packet;
    }
}
