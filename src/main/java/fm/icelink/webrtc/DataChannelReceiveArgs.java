/*
 * Carries one received text message to a data channel's onReceive handler, together with the link,
 * its conference and the channel the message came in on. Each value is a plain field filled by its
 * own setter, so a handler gets null for any of the four that the raiser left unset. TwoPeers'
 * chat handler reads only getData and prints it after the peer's name.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Represents the data channel receive event args.
 */
public class DataChannelReceiveArgs extends Dynamic {

    /**
     * The link the data arrived on; null until set.
     */
    private Link _link;

    /**
     * The conference of the link; null until set.
     */
    private Conference _conference;

    /**
     * The channel the data arrived on.
     */
    private DataChannelInfo _channelInfo;

    /**
     * The received text.
     */
    private String _data;

    /**
     * Gets the link the data arrived on.
     */
    public Link getLink() {
        return _link;
    }

    public void setLink(Link value) {
        _link = value;
    }

    /**
     * Gets the conference the link belongs to.
     */
    public Conference getConference() {
        return _conference;
    }

    public void setConference(Conference value) {
        _conference = value;
    }

    /**
     * Gets the channel the data arrived on.
     */
    public DataChannelInfo getChannelInfo() {
        return _channelInfo;
    }

    public void setChannelInfo(DataChannelInfo value) {
        _channelInfo = value;
    }

    /**
     * Gets the received text.
     */
    public String getData() {
        return _data;
    }

    public void setData(String value) {
        _data = value;
    }
}
