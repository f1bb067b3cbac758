// Stand-in for the maker's core library (package fm.icelink): one media section of an SDP message.
package fm.icelink;

import java.util.ArrayList;

public class SDPMediaDescription {
    private final SDPMedia _media;
    private final ArrayList<String> _otherLines = new ArrayList<String>();
    private final ArrayList<SDPAttribute> _attributes = new ArrayList<SDPAttribute>();

    SDPMediaDescription(SDPMedia media) {
        _media = media;
    }

    /** The m= line, or null for a section without one. */
    public SDPMedia getMedia() {
        return _media;
    }

    public SDPAttribute[] getMediaAttributes() {
        return _attributes.toArray(new SDPAttribute[0]);
    }

    public void addMediaAttribute(SDPAttribute attribute) {
        _attributes.add(attribute);
    }

    /** Adds a line of the section that is not an attribute (c=, b=, ...). */
    void addLine(String line) {
        _otherLines.add(line);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (_media != null) {
            sb.append(_media).append("\r\n");
        }
        for (String line : _otherLines) {
            sb.append(line).append("\r\n");
        }
        for (SDPAttribute attribute : _attributes) {
            sb.append(attribute).append("\r\n");
        }
        return sb.toString();
    }
}
