package fm.icelink.webrtc;

import fm.HashMapExtensions;
import fm.IntegerMap;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Extension methods for Conference.
 */
public abstract class ConferenceExtensions {

	/**
	 * Sends text over the data channel specified by data channel info.
	 * @param dataChannelInfo The data channel info description.
	 * @param text The text to send.
	 * @param peerId The peer id.
	 * @return The number of bytes buffered.
	 */
	public static int sendData(Conference conference, DataChannelInfo dataChannelInfo, String text, String peerId) {
		// Stays -1 when the conference has no link for peerId. Otherwise the link's own result is
		// returned unchanged.
		int result = -1;

		Link link = conference.getLink(peerId);
		if (link != null) {
			result = LinkExtensions.sendData(link, dataChannelInfo, text);
		}

		return result;
	}

	/**
	 * Sends text over the data channel specified by data channel info.
	 * @param dataChannelInfo The data channel info description.
	 * @param text The text to send.
	 * @return The number of bytes buffered.
	 */
	public static IntegerMap sendData(Conference conference, DataChannelInfo dataChannelInfo, String text) {
		Link[] links = conference.getLinks();

		IntegerMap result = new IntegerMap();

		// Each link gets one entry keyed by its peer id. A conference with no links returns an
		// empty map.
		for (Link link : links) {
			HashMapExtensions.getItem(result).put(link.getPeerId(), LinkExtensions.sendData(link, dataChannelInfo, text));
		}

		return result;
	}
}
