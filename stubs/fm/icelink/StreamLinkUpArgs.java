// Stand-in for the maker's core library (package fm.icelink): arguments of Stream's LinkUp event.
package fm.icelink;

public class StreamLinkUpArgs {
    private final Link _link;
    private final Stream _stream;
    private final Stream _negotiatedStream;

    StreamLinkUpArgs(Link link, Stream stream, Stream negotiatedStream) {
        _link = link;
        _stream = stream;
        _negotiatedStream = negotiatedStream;
    }

    public Link getLink() {
        return _link;
    }

    /** The local stream. */
    public Stream getStream() {
        return _stream;
    }

    /** The formats both sides support, or null when the peer has no stream of this type. */
    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }
}
