// Stand-in for the maker's core library (package fm.icelink): an SDP media line (m=).
package fm.icelink;

public class SDPMedia {
    private final String _text;

    SDPMedia(String text) {
        _text = text;
    }

    /** The first word of the line, e.g. "audio" or "application". */
    public String getMediaType() {
        return _text.trim().split(" ")[0];
    }

    @Override
    public String toString() {
        return "m=" + _text;
    }
}
