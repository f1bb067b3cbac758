// Stand-in for the maker's core library (package fm.icelink): arguments of Stream's LinkInit event.
package fm.icelink;

public class StreamLinkInitArgs {
    private final Link _link;

    StreamLinkInitArgs(Link link) {
        _link = link;
    }

    public Link getLink() {
        return _link;
    }
}
