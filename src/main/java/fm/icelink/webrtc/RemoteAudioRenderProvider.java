/*
 * Sends local audio to a remote peer over a link. render takes each encoded buffer for this
 * registration's key, turns it into RTP packets with a codec created from the registration, and
 * sends them on the given stream and format. Packets can be shuffled and randomly dropped before
 * they are sent. The provider also holds a locked queue of RTCP packets: the audio capture
 * provider fills it through enqueueRtcpPackets, and dequeueRtcpPackets drains it.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteAudioRenderProvider extends AudioRenderProvider
{

	/**
	 * Destroy any resources being used.
	 */
	public void destroy()
	{
		// _packetizer is null when creating it failed in the constructor, and then there is
		// nothing to destroy.
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying audio packetizer: {0}", new String[] { _packetizer.getKey() });
			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy audio packetizer: {0}", _packetizer.getKey()),ex);
			}
		}
	}

	private StreamFormat _format;
	public StreamFormat getFormat()
	{
		return _format;
	}
	private void setFormat(StreamFormat value)
	{
		_format = value;
	}
	private AudioRegistration _registration;
	public AudioRegistration getRegistration()
	{
		return _registration;
	}
	private void setRegistration(AudioRegistration value)
	{
		_registration = value;
	}
	private AudioCodec _packetizer;
	private Link _link;
	public Link getLink()
	{
		return _link;
	}
	private void setLink(Link value)
	{
		_link = value;
	}
	private Stream _stream;
	public Stream getStream()
	{
		return _stream;
	}
	private void setStream(Stream value)
	{
		_stream = value;
	}
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	/**
	 * A dedicated lock guards the list, so an enqueue from the RTCP handler and a dequeue never
	 * interleave.
	 */
	private Object _rtcpPacketsLock = new Object();
	public void enqueueRtcpPackets(RTCPPacket[] packets)
	{
		synchronized (_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, packets);
		}
	}
	private int __dropPacketProbability = 0;
	public int getDropPacketProbability()
	{
		return __dropPacketProbability;
	}
	public void setDropPacketProbability(int value)
	{
		// The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
		__dropPacketProbability = fm.Math.max(fm.Math.min(value, 100), 0);
	}
	private boolean _randomizePacketOrder;
	public boolean getRandomizePacketOrder()
	{
		return _randomizePacketOrder;
	}
	public void setRandomizePacketOrder(boolean value)
	{
		_randomizePacketOrder = value;
	}

	public RemoteAudioRenderProvider(Link link, Stream stream, StreamFormat format, AudioRegistration registration) throws Exception
	{
		setLink(link);
		setStream(stream);
		setFormat(format);
		setRegistration(registration);
		Log.infoFormat("Creating audio packetizer: {0}", new String[] { registration.getKey() });
		try
		{
			// On failure the error is only logged and _packetizer stays null, so render then sends
			// nothing but the object is still built.
			_packetizer = registration.createCodec();
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not create audio packetizer: {0}", registration.getKey()),ex);
		}
	}

	public RTCPPacket[] dequeueRtcpPackets()
	{
		synchronized (_rtcpPacketsLock)
		{
			// Copying and clearing happen under one lock, so each queued packet is returned by
			// exactly one dequeue.
			RTCPPacket[] rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[] {});
			_rtcpPackets.clear();
			return rtcpPackets;
		}
	}

	/**
	 * Initialize the audio render provider.
	 * @param renderArgs The audio render initialization data.
	 */
	public void initialize(AudioRenderInitializeArgs renderArgs)
	{

	}

	/**
	 * Render the supplied audio frame data.
	 */
	public void render(AudioBuffer frame)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// A frame may carry several encoded buffers for this registration's key. If the
				// result is null, nothing is sent.
				byte[][] buffers = frame.getEncodedData(getRegistration().getKey());
				if (buffers != null)
				{
					for (byte[] buffer : buffers)
					{
						if (_packetizer != null)
						{
							RTPPacket[] packets = _packetizer.packetize(buffer);
							if (packets != null)
							{
								if (getRandomizePacketOrder())
								{
									// Shuffling happens before dropping, so the packets that
									// survive go out in the shuffled order.
									super.randomizePackets(packets);
								}
								
								// A probability of zero skips the per-packet drop check and sends
								// every packet.
								if (getDropPacketProbability() > 0)
								{
									for (RTPPacket packet : packets)
									{
										if (!super.shouldDropPacket(getDropPacketProbability()))
										{
											getLink().sendRTP(getStream(), getFormat(), packet);
										}
									}
								}
								else
								{
									for (RTPPacket packet : packets)
									{
										getLink().sendRTP(getStream(), getFormat(), packet);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not render remote audio frame.",  ex);
		}
	}
}
