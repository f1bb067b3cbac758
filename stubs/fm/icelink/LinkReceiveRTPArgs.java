// Stand-in for the maker's core library (package fm.icelink): arguments of Link's ReceiveRTP event.
package fm.icelink;

public class LinkReceiveRTPArgs {
    private final Stream _stream;
    private final RTPPacket _packet;

    LinkReceiveRTPArgs(Stream stream, RTPPacket packet) {
        _stream = stream;
        _packet = packet;
    }

    /** The receiving side's negotiated stream. */
    public Stream getStream() {
        return _stream;
    }

    public RTPPacket getPacket() {
        return _packet;
    }
}
