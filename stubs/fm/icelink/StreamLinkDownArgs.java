// Stand-in for the maker's core library (package fm.icelink): arguments of Stream's LinkDown event.
package fm.icelink;

public class StreamLinkDownArgs {
    private final Link _link;

    StreamLinkDownArgs(Link link) {
        _link = link;
    }

    public Link getLink() {
        return _link;
    }
}
