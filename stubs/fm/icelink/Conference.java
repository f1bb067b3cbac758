// Stand-in for the maker's core library (package fm.icelink): a set of streams that can be linked with other conferences in this process.
package fm.icelink;

import java.util.LinkedHashMap;
import java.util.Objects;

public class Conference {
    private final String _id;
    private final Stream[] _streams;
    private final LinkedHashMap<String, Link> _links = new LinkedHashMap<String, Link>();

    public Conference(String id, Stream[] streams) {
        _id = id;
        _streams = streams == null ? new Stream[0] : streams.clone();
    }

    public String getId() {
        return _id;
    }

    /** The link to that peer, or null. */
    public Link getLink(String peerId) {
        synchronized (_links) {
            return _links.get(peerId);
        }
    }

    public Link[] getLinks() {
        synchronized (_links) {
            return _links.values().toArray(new Link[0]);
        }
    }

    /**
     * Links this conference with peer (init, offer/answer, link-up, all on this thread) and
     * returns this side's link. If the two are already linked, returns the existing link.
     */
    public Link link(Conference peer) {
        if (peer == null || peer == this || Objects.equals(peer._id, _id)) {
            throw new IllegalArgumentException("A conference can only be linked with another conference with a different id.");
        }
        Link local = new Link(this, peer._id);
        Link remote = new Link(peer, _id);
        synchronized (_links) {
            Link existing = _links.get(peer._id);
            if (existing != null) {
                return existing;
            }
            _links.put(peer._id, local);
        }
        synchronized (peer._links) {
            peer._links.put(_id, remote);
        }
        Link.connect(local, remote);
        return local;
    }

    /** Takes down the link to that peer on both sides, raising LinkDown on both sides' streams. */
    public void unlink(String peerId) {
        Link local;
        synchronized (_links) {
            local = _links.remove(peerId);
        }
        if (local == null) {
            return;
        }
        Link remote = local.getPeer();
        Conference peer = remote.getConference();
        synchronized (peer._links) {
            if (peer._links.get(_id) == remote) {
                peer._links.remove(_id);
            }
        }
        Link.disconnect(local, remote);
    }

    Stream[] getStreams() {
        return _streams;
    }

    /** The first stream of that type, or null. */
    Stream findStream(StreamType type) {
        for (Stream stream : _streams) {
            if (type != null && stream.getType() == type) {
                return stream;
            }
        }
        return null;
    }
}
