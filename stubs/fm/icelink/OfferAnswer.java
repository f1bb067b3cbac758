// Stand-in for the maker's core library (package fm.icelink): an offer or answer holding SDP text.
package fm.icelink;

public class OfferAnswer {
    private String _sdpMessage;

    OfferAnswer(String sdpMessage) {
        _sdpMessage = sdpMessage;
    }

    public String getSdpMessage() {
        return _sdpMessage;
    }

    public void setSdpMessage(String value) {
        _sdpMessage = value;
    }
}
