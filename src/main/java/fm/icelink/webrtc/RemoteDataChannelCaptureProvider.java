/*
 * Decodes data-channel messages carried as RTP on a link, and relays the link's RTCP to the codecs
 * and to a paired render provider. Codecs are indexed by payload type, and start adds two handler
 * objects to the link while stop removes them. RTP on an Application stream is matched to a codec,
 * depacketized, decoded together with its packet, and raised as a frame. Unlike the audio capture
 * provider, this one never checks a mute flag.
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

class RemoteDataChannelCaptureProvider extends DataChannelCaptureProvider
{
	/**
	 * Each codec is destroyed in turn. A failure is logged and does not stop the rest from being
	 * destroyed.
	 */
	public void destroy()
	{
		for (DataChannelCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying data-channel decoder: {0}", new String[] { codec.getKey() });
			try
			{
				codec.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy data-channel decoder: {0}", codec.getKey()),ex);
			}
		}
	}

	private DataChannelCodec[] _codecs;
	public DataChannelCodec[] getCodecs()
	{
		return _codecs;
	}
	private void setCodecs(DataChannelCodec[] value)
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
	private RemoteDataChannelRenderProvider _renderProvider;
	public RemoteDataChannelRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	private void setRenderProvider(RemoteDataChannelRenderProvider value)
	{
		_renderProvider = value;
	}
	/**
	 * Keys are the payload type as text, matching the conversion in onLinkReceiveRTP. A later
	 * codec with the same payload type replaces the earlier one here but stays in the codecs
	 * array.
	 */
	private HashMap<String, DataChannelCodec> _codecHash = new HashMap<String, DataChannelCodec>();
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

	public RemoteDataChannelCaptureProvider(Link link, DataChannelCodec[] codecs, RemoteDataChannelRenderProvider renderProvider)
	{
		setLink(link);
		setCodecs(codecs);
		setRenderProvider(renderProvider);
		for (DataChannelCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
		}

		// The handlers are built once so that stop removes exactly the instances that start added.
		final RemoteDataChannelCaptureProvider owner = this;
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
		 public void invoke(LinkReceiveRTPArgs e)
			{
				// Exceptions that leave the handler are discarded, so they never reach the link's
				// event dispatch.
				try {owner.onLinkReceiveRTP(e); } catch (Exception ex) {}
			}
		};
		final RemoteDataChannelCaptureProvider rtcpOwner = this;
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
			// Only packets on an Application stream are handled; RTP on other stream types is
			// ignored by this provider.
			if (((streamType == null) ? streamType == StreamType.Application : streamType.equals(StreamType.Application)))
			{
				DataChannelCodec codec = null;
				Holder<DataChannelCodec> codecRef = new Holder<DataChannelCodec>(codec);
				// A packet whose payload type has no codec is ignored without logging.
				boolean gotCodec = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecRef);
				codec = codecRef.getValue();
				if (gotCodec)
				{
					byte[] encodedData = codec.depacketize(e.getPacket());
					if (encodedData != null)
					{
						// The decoder receives the original RTP packet as well as the depacketized
						// bytes. A null result from either step skips the packet.
						DataChannelBuffer frame = codec.decodeInternal(encodedData, e.getPacket());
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
			Log.error("Could not capture remote data channel frame.",  ex);
		}
	}

	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			StreamType streamType = e.getStream().getType();
			if (((streamType == null) ? streamType == StreamType.Application : streamType.equals(StreamType.Application)))
			{
				// Every codec sees each RTCP batch, whatever its payload type. The batch is then
				// queued on the render provider when one is present.
				for (DataChannelCodec codec : getCodecs())
				{
					codec.processRTCP(e.getPackets());
				}

				if (getRenderProvider() != null)
				{
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote data channel RTCP frame.",  ex);
		}
	}


	public void initialize(DataChannelCaptureInitializeArgs captureArgs)
	{
	}

	/**
	 * Nothing arrives until start subscribes the handlers, and stop unsubscribes the same handler
	 * objects.
	 */
	public void start()
	{
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}

	public void stop()
	{
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}

	public String getLabel()
	{
		ArrayList<String> codecNames = new ArrayList<String>();
		for (DataChannelCodec codec : getCodecs())
		{
			codecNames.add(codec.getEncodingName());
		}
		// Codecs with encoding names a and b give "Remote Data Channel Capture (a, b)", in array
		// order.
		return StringExtensions.format("Remote Data Channel Capture ({0})", StringExtensions.join(", ", codecNames.toArray(new String[] { })));
	}
}
