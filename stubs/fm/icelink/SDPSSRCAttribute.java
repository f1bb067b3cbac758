// Stand-in for the maker's core library (package fm.icelink): an SDP ssrc attribute.
package fm.icelink;

public class SDPSSRCAttribute extends SDPAttribute {
    private final long _synchronizationSource;
    private final String _attributeName;
    private final String _attributeValue;

    public SDPSSRCAttribute(long synchronizationSource, String attributeName, String attributeValue) {
        this("ssrc:" + synchronizationSource + " " + attributeName + (attributeValue == null ? "" : ":" + attributeValue),
            synchronizationSource, attributeName, attributeValue);
    }

    private SDPSSRCAttribute(String text, long synchronizationSource, String attributeName, String attributeValue) {
        super(text);
        _synchronizationSource = synchronizationSource;
        _attributeName = attributeName;
        _attributeValue = attributeValue;
    }

    /** Parses "ssrc:<ssrc> <name>[:<value>]" (the value may hold spaces); null if the ssrc is not a number. */
    static SDPSSRCAttribute parse(String text) {
        String rest = text.substring("ssrc:".length());
        int space = rest.indexOf(' ');
        try {
            long ssrc = Long.parseLong(space < 0 ? rest.trim() : rest.substring(0, space));
            String pair = space < 0 ? "" : rest.substring(space + 1);
            int colon = pair.indexOf(':');
            return new SDPSSRCAttribute(text, ssrc, colon < 0 ? pair : pair.substring(0, colon), colon < 0 ? null : pair.substring(colon + 1));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public String getAttributeName() {
        return _attributeName;
    }

    public String getAttributeValue() {
        return _attributeValue;
    }
}
