// Stand-in for the maker's core library (package fm.icelink): an SDP message.
package fm.icelink;

import java.util.ArrayList;

public class SDPMessage {
    private final ArrayList<String> _sessionLines = new ArrayList<String>();
    private final ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    /** Session lines are kept as they are; each m= line starts a media description. */
    public static SDPMessage parse(String sdp) {
        SDPMessage message = new SDPMessage();
        SDPMediaDescription current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                String text = line.substring(2);
                current = new SDPMediaDescription(text.trim().isEmpty() ? null : new SDPMedia(text));
                message._mediaDescriptions.add(current);
            } else if (current == null) {
                message._sessionLines.add(line);
            } else if (line.startsWith("a=")) {
                current.addMediaAttribute(SDPAttribute.parse(line.substring(2)));
            } else {
                current.addLine(line);
            }
        }
        return message;
    }

    public SDPMediaDescription[] getMediaDescriptions() {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : _sessionLines) {
            sb.append(line).append("\r\n");
        }
        for (SDPMediaDescription description : _mediaDescriptions) {
            sb.append(description);
        }
        return sb.toString();
    }
}
