// Stand-in for the maker's core library (package fm.icelink): an SDP rtpmap attribute.
package fm.icelink;

public class SDPRtpMapAttribute extends SDPAttribute {
    private final String _encodingName;

    /** text is "rtpmap:<pt> <name>/<clock>[/<params>]". */
    SDPRtpMapAttribute(String text) {
        super(text);
        int space = text.indexOf(' ');
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        int slash = rest.indexOf('/');
        _encodingName = slash < 0 ? rest : rest.substring(0, slash);
    }

    public String getEncodingName() {
        return _encodingName;
    }
}
