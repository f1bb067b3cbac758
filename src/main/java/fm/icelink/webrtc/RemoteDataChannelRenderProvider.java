/*
 * Sends locally supplied data-channel frames to a remote peer. The constructor creates a codec
 * from the registration. Each render call first gives the codec any RTCP packets queued by
 * enqueueRtcpPackets, then encodes the frame, packetizes it and sends each RTP packet through the
 * link on the stored stream and format. The RTCP queue is guarded by a private lock, so enqueue
 * and dequeue calls may come from different threads. If codec creation failed, render sends
 * nothing and returns 0; destroy releases the codec when one exists.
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

class RemoteDataChannelRenderProvider extends DataChannelRenderProvider
{
    /**
     * Copies and empties the queue in one locked step, so each queued packet is handed out exactly
     * once; an empty queue yields an empty array rather than null.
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

    /**
     * Stays null when registration.createCodec threw in the constructor; render and destroy both
     * check for that.
     */
    private DataChannelCodec _codec;
    private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
    /**
     * Dedicated monitor for _rtcpPackets; enqueueRtcpPackets and dequeueRtcpPackets both
     * synchronize on it.
     */
    private Object _rtcpPacketsLock = new Object();
    private StreamFormat _format;
    private Link _link;
    private DataChannelRegistration _registration;
    private Stream _stream;

    /**
     * Nothing to set up here; the codec is already created in the constructor.
     */
    @Override
    public void initialize(DataChannelRenderInitializeArgs renderArgs)
    {

    }

    @Override
    public void destroy()
    {
        if (_codec != null)
        {
            Log.infoFormat("Destroying data-channel encoder/packetizer: {0}", new String[] { _codec.getKey() });
            // A failure in destroyInternal is logged and swallowed, so destroy itself never
            // throws.
            try
            {
                _codec.destroyInternal();
            }
            catch (Exception exception)
            {
                Log.error(StringExtensions.format("Could not destroy data-channel encoder/packetizer: {0}", _codec.getKey()), exception);
            }
        }
    }

    public void enqueueRtcpPackets(RTCPPacket[] rtcpPackets)
    {
        synchronized (_rtcpPacketsLock)
        {
            // Packets are appended in arrival order, and the next render passes them all to the
            // codec at once.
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

    public DataChannelRegistration getRegistration()
    {
        return _registration;
    }

    public Stream getStream()
    {
        return _stream;
    }

    /**
     * The registration must be non-null, since its key is logged and createCodec is called on it.
     * A creation error is logged rather than rethrown, leaving _codec null.
     */
    public RemoteDataChannelRenderProvider(Link link, Stream stream, StreamFormat format, DataChannelRegistration registration) throws Exception
    {
        setLink(link);
        setStream(stream);
        setFormat(format);
        setRegistration(registration);

        Log.infoFormat("Creating data-channel encoder/packetizer: {0}", new String[] { registration.getKey() });
        try
        {
            _codec = registration.createCodec();
        }
        catch (Exception exception)
        {
            Log.error(StringExtensions.format("Could not create data-channel encoder/packetizer: {0}", registration.getKey()), exception);
        }
    }

    @Override
    public int render(DataChannelBuffer frame)
    {
        try
        {
            RTCPPacket[] rtcpPackets = dequeueRtcpPackets();
            if (rtcpPackets != null && _codec != null)
            {
                _codec.processRTCP(rtcpPackets);
            }

            int totalBytesSent = 0;

            if (_codec == null)
            {
                return totalBytesSent;
            }

            byte[] encodedData = _codec.encodeInternal(frame);
            if (encodedData == null)
            {
                return totalBytesSent;
            }

            RTPPacket[] rtpPackets = _codec.packetize(encodedData, frame);
            if (rtpPackets != null)
            {
                for (RTPPacket rtpPacket : rtpPackets)
                {
                    // Counts payload bytes rather than wire bytes: each sendRTP result minus the
                    // codec's extra byte count. For example, two packets each reported as 1212
                    // with 12 extra bytes add up to 2400.
                    totalBytesSent += getLink().sendRTP(getStream(), getFormat(), rtpPacket) - _codec.getExtraByteCount();
                }
            }

            return totalBytesSent;
        }
        catch (Exception ex)
        {
            // Any exception, even one from sendRTP after some packets went out, yields -1 instead
            // of a partial count.
            Log.error("Could not render remote data channel frame.", ex);
            return -1;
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

    private void setRegistration(DataChannelRegistration value)
    {
        _registration = value;
    }

    private void setStream(Stream value)
    {
        _stream = value;
    }
}
