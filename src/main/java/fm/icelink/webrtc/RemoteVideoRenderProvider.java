/*
 * Sends locally produced video to a remote peer. The constructor creates a packetizer codec from
 * the registration. render takes the frame's encoded data for that registration's key, splits it
 * into RTP packets and sends them over the link on the stored stream and format. Sending can be
 * altered in two ways: randomized packet order, which also renumbers sequence numbers through the
 * base RenderProvider, and a per-packet drop probability in percent. RTCP packets queued by
 * enqueueRtcpPackets are held under a private lock until dequeueRtcpPackets drains them. While
 * muted, render sends nothing.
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

class RemoteVideoRenderProvider extends VideoRenderProvider
{
    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs)
    {

    }

    @Override
    public void destroy()
    {
        // Null when creation failed in the constructor, in which case there is nothing to release.
        if (_packetizer != null)
        {
            Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });
            try
            {
                _packetizer.destroyInternal();
            }
            catch (Exception exception)
            {
                Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), exception);
            }
        }
    }

    public void setDropPacketProbability(int value)
    {
        // Clamps the value into 0..100, so 150 becomes 100 and -5 becomes 0.
        __dropPacketProbability = fm.Math.max(fm.Math.min(value, 100), 0);
    }

    /**
     * At 0, render takes the branch that sends every packet.
     */
    private int __dropPacketProbability = 0;

    /**
     * Copies and clears the queue in one locked step, so each packet is returned once; an empty
     * queue gives an empty array.
     */
    public RTCPPacket[] dequeueRtcpPackets()
    {
        RTCPPacket[] rtcpPackets;
        synchronized (_rtcpPacketsLock)
        {
            rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
        }
        return rtcpPackets;
    }

    private boolean _randomizePacketOrder;
    /**
     * Stays null if registration.createCodec threw; render then sends nothing.
     */
    private VideoCodec _packetizer;
    private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
    /**
     * Shared monitor for enqueueRtcpPackets and dequeueRtcpPackets.
     */
    private Object _rtcpPacketsLock = new Object();
    private StreamFormat _format;
    private Link _link;
    private VideoRegistration _registration;
    private Stream _stream;

    @Override
    public Object getControl()
    {
        return null;
    }

    public int getDropPacketProbability()
    {
        return __dropPacketProbability;
    }

    public void enqueueRtcpPackets(RTCPPacket[] rtcpPackets)
    {
        synchronized (_rtcpPacketsLock)
        {
            ArrayListExtensions.addRange(_rtcpPackets, rtcpPackets);
        }
    }

    public StreamFormat getFormat()
    {
        return _format;
    }

    public Link getLink()
    {
        return _link;
    }

    public boolean getRandomizePacketOrder()
    {
        return _randomizePacketOrder;
    }

    public VideoRegistration getRegistration()
    {
        return _registration;
    }

    public Stream getStream()
    {
        return _stream;
    }

    /**
     * The registration must be non-null, because its key is logged and its createCodec is called.
     * A creation failure is logged, not rethrown.
     */
    public RemoteVideoRenderProvider(Link link, Stream stream, StreamFormat format, VideoRegistration registration) throws Exception
    {
        setLink(link);
        setStream(stream);
        setFormat(format);
        setRegistration(registration);

        Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });
        try
        {
            _packetizer = registration.createCodec();
        }
        catch (Exception exception)
        {
            Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), exception);
        }
    }

    @Override
    public void render(VideoBuffer frame)
    {
        try
        {
            if (!super.getIsMuted())
            {
                // The frame must already hold data encoded under this registration's key; without
                // it, nothing is sent for the frame.
                byte[] encodedData = frame.getEncodedData(getRegistration().getKey());
                if (encodedData != null && _packetizer != null)
                {
                    RTPPacket[] packets = _packetizer.packetize(encodedData);
                    if (packets != null)
                    {
                        if (getRandomizePacketOrder())
                        {
                            // randomizePackets first gives the packets consecutive sequence
                            // numbers from this provider's own counter, wrapping at 65536, and
                            // then shuffles them in place. The receiver therefore sees continuous
                            // numbering arriving out of order.
                            super.randomizePackets(packets);
                        }

                        if (getDropPacketProbability() > 0)
                        {
                            for (RTPPacket packet : packets)
                            {
                                // Each packet is kept or dropped independently by comparing the
                                // probability with a fresh random draw in shouldDropPacket.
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
        catch (Exception ex)
        {
            // Errors are logged and not rethrown; packets already sent before the failure stay
            // sent.
            Log.error("Could not render remote video frame.", ex);
        }
    }

    private void setFormat(StreamFormat value)
    {
        _format = value;
    }

    private void setLink(Link value)
    {
        _link = value;
    }

    public void setRandomizePacketOrder(boolean value)
    {
        _randomizePacketOrder = value;
    }

    private void setRegistration(VideoRegistration value)
    {
        _registration = value;
    }

    private void setStream(Stream value)
    {
        _stream = value;
    }
}
