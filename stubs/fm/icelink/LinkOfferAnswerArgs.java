// Stand-in for the maker's core library (package fm.icelink): arguments of Link's OfferAnswer event.
package fm.icelink;

public class LinkOfferAnswerArgs {
    private final OfferAnswer _offerAnswer;

    LinkOfferAnswerArgs(OfferAnswer offerAnswer) {
        _offerAnswer = offerAnswer;
    }

    /** The outgoing offer or answer; handlers may rewrite its SDP. */
    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }
}
