// Stand-in for the maker's core library (package fm.icelink): an SDP media attribute (a=).
package fm.icelink;

public class SDPAttribute {
    private final String _text;

    SDPAttribute(String text) {
        _text = text;
    }

    static SDPAttribute parse(String text) {
        if (text.startsWith("rtpmap:")) {
            return new SDPRtpMapAttribute(text);
        }
        if (text.startsWith("ssrc:")) {
            SDPAttribute ssrc = SDPSSRCAttribute.parse(text);
            if (ssrc != null) {
                return ssrc;
            }
        }
        return new SDPAttribute(text);
    }

    @Override
    public String toString() {
        return "a=" + _text;
    }
}
