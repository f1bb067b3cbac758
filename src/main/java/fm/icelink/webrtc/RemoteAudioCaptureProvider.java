/*
 * Turns RTP arriving on a link into decoded audio frames, and passes the link's RTCP on to the
 * codecs and to a paired render provider. The constructor indexes the codecs by payload type and
 * builds two handler objects; start subscribes them to the link and stop unsubscribes them. Each
 * RTP packet is matched to a codec by its payload type, then depacketized, decoded and raised as a
 * frame. Each RTCP batch goes to every codec and is queued on the render provider.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteAudioCaptureProvider extends AudioCaptureProvider
{

	/**
	 * Destroy any resources being used.
	 */
	public void destroy()
	{
		// Every codec in the array is destroyed, including one that shares a payload type with
		// another. A failure on one codec is logged and the loop moves on to the next.
		for (AudioCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying audio decoder: {0}", new String[] { codec.getKey() });
			try
			{
				codec.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()),ex);
			}
		}
	}

	private AudioCodec[] _codecs;
	public AudioCodec[] getCodecs()
	{
		return _codecs;
	}
	private void setCodecs(AudioCodec[] value)
	{
		_codecs = value;
	}
	private Link _link;
	public Link getLink()
	{
		return _link;
	}
	private void setLink(Link value)
	{
		_link = value;
	}
	private RemoteAudioRenderProvider _renderProvider;
	public RemoteAudioRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	private void setRenderProvider(RemoteAudioRenderProvider value)
	{
		_renderProvider = value;
	}
	/**
	 * Maps a payload type, as text, to its codec. The lookup in onLinkReceiveRTP converts the
	 * packet's payload type to text the same way.
	 */
	private HashMap<String, AudioCodec> _codecHash = new HashMap<String, AudioCodec>();
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

	public RemoteAudioCaptureProvider(Link link, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider)
	{
		setLink(link);
		setCodecs(codecs);
		setRenderProvider(renderProvider);
		// If two codecs share a payload type, the later one takes the key, so only that one
		// decodes RTP. The codecs array still holds both, so both get RTCP and both are destroyed.
		for (AudioCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
		}

		// The handlers are created once and kept in fields, so stop removes the same instances
		// that start added.
		final RemoteAudioCaptureProvider owner = this;
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
		 public void invoke(LinkReceiveRTPArgs e)
			{
				// Any exception that leaves the handler is discarded here, so it never reaches the
				// link's event dispatch.
				try {owner.onLinkReceiveRTP(e); } catch (Exception ex) {}
			}
		};
		final RemoteAudioCaptureProvider rtcpOwner = this;
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
			public void invoke(LinkReceiveRTCPArgs e)
			{
				try {rtcpOwner.onLinkReceiveRTCP(e); } catch (Exception ex) {}
			}
		};
	}


	private void onLinkReceiveRTP(LinkReceiveRTPArgs e)
	{
		try
		{
			StreamType streamType = e.getStream().getType();
			// Frames are dropped while muted. The ternary is true only when the stream type is a
			// non-null Audio value.
			if (!super.getIsMuted() && ((streamType == null) ? streamType == StreamType.Audio : streamType.equals(StreamType.Audio)))
			{
				AudioCodec codec = null;
				Holder<AudioCodec> codecRef = new Holder<AudioCodec>(codec);
				// tryGetValue fills the holder when it finds a codec. A packet whose payload type
				// has no codec is ignored without logging.
				boolean gotCodec = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecRef);
				codec = codecRef.getValue();
				if (gotCodec)
				{
					byte[] encodedData = codec.depacketize(e.getPacket());
					// If either depacketize or decodeInternal returns null, the packet is skipped
					// without error.
					if (encodedData != null)
					{
						AudioBuffer frame = codec.decodeInternal(encodedData);
						if (frame != null)
						{
							super.raiseFrame(frame);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote audio frame.",  ex);
		}
	}

	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			StreamType streamType = e.getStream().getType();
			if (((streamType == null) ? streamType == StreamType.Audio : streamType.equals(StreamType.Audio)))
			{
				// Muting stops the codecs from seeing RTCP, but the render provider below still
				// receives every batch.
				if (!super.getIsMuted())
				{
					for (AudioCodec codec : getCodecs())
					{
						codec.processRTCP(e.getPackets());
					}
				}

				if (getRenderProvider() != null)
				{
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote audio RTCP frame.",  ex);
		}
	}


	/**
	 * Initialize the audio capture provider.
	 * @param captureArgs The audio capture initialization data.
	 */
	public void initialize(AudioCaptureInitializeArgs captureArgs)
	{
	}

	/**
	 * Start the audio capture provider.
	 */
	public void start()
	{
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}

	/**
	 * Stop the audio capture provider.
	 */
	public void stop()
	{
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}


	/**
	 * Gets the human-readable label associated with this audio capture provider.
	 * @return The human-readable label associated with this audio capture provider.
	 */
	public String getLabel()
	{
		ArrayList<String> codecNames = new ArrayList<String>();
		for (AudioCodec codec : getCodecs())
		{
			codecNames.add(codec.getEncodingName());
		}
		// Codecs named opus and PCMU give "Remote Audio Capture (opus, PCMU)", in array order.
		return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", codecNames.toArray(new String[] { })));
	}

	/** 
	 * Gets the device names: the peer ID of the link, or none if there is no link.
	*/
	public String[] getDeviceNames()
	{
		if (getLink() == null)
		{
			return new String[0];
		}
		else
		{
			return new String[] { getLink().getPeerId() };
		}
	}

	/**
	 * Set the device number corresponding to the device on which the audio capture will occur.
	 * @param deviceNumber The device number corresponding to the device on which the audio capture will occur.
	 */
		public void switchToDeviceNumber(int deviceNumber)
	{
	}
}
