/*
 * Turns RTP and RTCP received from a remote peer over a Link into decoded video frames. The
 * constructor indexes the supplied codecs by payload type and wraps the two receive handlers in
 * actions; start subscribes these actions to the link and stop unsubscribes them. Each video RTP
 * packet is routed by its payload type to the matching codec, then depacketized and decoded.
 * Decoded frames are raised to listeners, and when decoding yields nothing and the decoder needs a
 * key frame, a PLI is sent back through the stream. Video RTCP goes to every codec unless muted,
 * and is also queued on the paired render provider if there is one.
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
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteVideoCaptureProvider extends VideoCaptureProvider
{
    @Override
    public void initialize(VideoCaptureInitializeArgs captureArgs)
    {

    }

    @Override
    public void destroy()
    {
        // Each codec is destroyed separately, so one failure is logged and does not stop the
        // others from being released.
        for (VideoCodec codec : getCodecs())
        {
            Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });
            try
            {
                codec.destroyInternal();
            }
            catch (Exception exception)
            {
                Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), exception);
            }
        }
    }

    /**
     * Codecs keyed by their payload type as a decimal string; the RTP handler looks up each
     * packet's payload type in the same string form.
     */
    private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
    private VideoCodec[] _codecs;
    private Link _link;
    private Stream _negotiatedStream;
    /**
     * May be null, in which case received RTCP only reaches the codecs.
     */
    private RemoteVideoRenderProvider _renderProvider;
    private VideoStream _stream;
    /**
     * Kept in fields so that stop removes the same instances that start added.
     */
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

    /**
     * Reports the link's peer id as the single device, or no device when there is no link.
     */
    @Override
    public String[] getDeviceNames()
    {
        if (getLink() == null)
        {
            return new String[]
                    {
                    };
        }
        return new String[]
                {
                getLink().getPeerId()
                };
    }

    @Override
    public String getLabel()
    {
        // Builds the label from the codecs' encoding names in array order, so codecs named A and B
        // give "Remote Video Capture (A, B)".
        ArrayList<String> encodingNames = new ArrayList<String>();
        for (VideoCodec codec : getCodecs())
        {
            encodingNames.add(codec.getEncodingName());
        }
        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[0])));
    }

    @Override
    public Object getPreviewControl()
    {
        return null;
    }

    @Override
    public int getFrontDeviceNumber()
    {
        return 0;
    }

    @Override
    public int getRearDeviceNumber()
    {
        return 0;
    }

    public VideoCodec[] getCodecs()
    {
        return _codecs;
    }

    public Link getLink()
    {
        return _link;
    }

    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }

    public RemoteVideoRenderProvider getRenderProvider()
    {
        return _renderProvider;
    }

    public VideoStream getStream()
    {
        return _stream;
    }

    @Override
    public void switchToDeviceNumber(int deviceNumber)
    {

    }

    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        try
        {
            StreamType streamType = e.getStream().getType();
            // Null-tolerant equality test, so a stream with no type does not throw here.
            if (streamType == null ? streamType == StreamType.Video : streamType.equals(StreamType.Video))
            {
                // Muting keeps RTCP from the codecs only; the render provider below still receives
                // it.
                if (!super.getIsMuted())
                {
                    for (VideoCodec codec : getCodecs())
                    {
                        codec.processRTCP(e.getPackets());
                    }
                }

                if (getRenderProvider() != null)
                {
                    // Queues the same packets on the render provider, whose dequeueRtcpPackets
                    // hands them out later.
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception exception)
        {
            Log.error("Could not capture remote video RTCP frame.", exception);
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
    {
        try
        {
            StreamType streamType = e.getStream().getType();
            // Muted or non-video packets are dropped before any codec work is done.
            if (!super.getIsMuted() && (streamType == null ? streamType == StreamType.Video : streamType.equals(StreamType.Video)))
            {
                VideoCodec codec = null;
                Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(codec);
                // tryGetValue fills the holder on success. Packets whose payload type matches no
                // codec are ignored.
                boolean found = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecHolder);
                codec = codecHolder.getValue();
                if (found)
                {
                    // A null result leaves nothing to decode for this packet, and no PLI is
                    // considered.
                    byte[] encodedData = codec.depacketize(e.getPacket());
                    if (encodedData != null)
                    {
                        VideoBuffer frame = codec.decodeInternal(encodedData);
                        if (frame != null)
                        {
                            super.raiseFrame(frame);
                        }
                        else
                        {
                            // Only a failed decode whose codec reports it needs a key frame sends
                            // a PLI. The PLI carries the packet's payload type and SSRC, so it
                            // targets that sender.
                            if (codec.decoderNeedsKeyFrame())
                            {
                                getStream().sendPLI(getLink(), getNegotiatedStream(), e.getPacket().getPayloadType(), e.getPacket().getSynchronizationSource(), "Decoder needs keyframe.");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // All errors are logged here, so the throws clause is never exercised by this body.
            Log.error("Could not capture remote video frame.", exception);
        }
    }

    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider) throws Exception
    {
        // Named reference to this provider for the anonymous actions below, where "this" would
        // mean the action itself.
        final RemoteVideoCaptureProvider capture = this;

        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setCodecs(codecs);
        setRenderProvider(renderProvider);

        for (VideoCodec codec : codecs)
        {
            // If two codecs share a payload type, the later one in the array replaces the earlier
            // one in the map.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
        }

        // Created here but not subscribed; no packets are handled until start adds these actions
        // to the link.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
        {
            @Override
            public void invoke(LinkReceiveRTPArgs param)
            {
                try
                {
                    capture.onLinkReceiveRTP(param);
                }
                catch (Exception e)
                {
                }
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
        {
            @Override
            public void invoke(LinkReceiveRTCPArgs param)
            {
                try
                {
                    capture.onLinkReceiveRTCP(param);
                }
                catch (Exception e)
                {
                }
            }
        };
    }

    private void setCodecs(VideoCodec[] value)
    {
        _codecs = value;
    }

    private void setLink(Link value)
    {
        _link = value;
    }

    private void setNegotiatedStream(Stream value)
    {
        _negotiatedStream = value;
    }

    private void setRenderProvider(RemoteVideoRenderProvider value)
    {
        _renderProvider = value;
    }

    private void setStream(VideoStream value)
    {
        _stream = value;
    }

    @Override
    public void start()
    {
        // Requires a non-null link, since getLink() is dereferenced directly.
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    @Override
    public void stop()
    {
        // Removes the very instances added in start, so the link stops delivering to this
        // provider.
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }
}
