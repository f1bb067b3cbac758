package fm.icelink.webrtc;

import fm.Global;
import fm.icelink.Link;

import java.util.HashMap;

/**
 * Link class extensions.
 */
 public abstract class LinkExtensions
{
    //
    // Keys for the providers and data attached to a link.
    //

    // Stores the local audio render provider.
    private static String _localAudioRenderKey = "fm.icelink.webrtc.localAudioRender";

    // Stores the local video render provider.
    private static String _localVideoRenderKey = "fm.icelink.webrtc.localVideoRender";

    // Stores the remote audio render provider.
    private static String _remoteAudioRenderKey = "fm.icelink.webrtc.remoteAudioRender";

    // Stores the remote video render provider.
    private static String _remoteVideoRenderKey = "fm.icelink.webrtc.remoteVideoRender";

    // Stores the remote data channel capture provider.
    private static String _remoteDataChannelCaptureKey = "fm.icelink.webrtc.remoteDataChannelCapture";

    // Stores the remote data channel render provider.
    private static String _remoteDataChannelRenderKey = "fm.icelink.webrtc.remoteDataChannelRender";

    // Stores the data channel SSRC map.
    private static String _dataChannelSsrcMapKey = "fm.icelink.webrtc.dataChannelSsrcMap";

    // Stores the remote stream.
    private static String _remoteStreamKey = "fm.icelink.webrtc.remoteStream";

    //
    // GETTERS
    //

    /**
     * Gets the map of data channel SSRCs.
     * @param link The link.
     * @return The map of data channel SSRCs.
     */
    static HashMap<String, String> getDataChannelSsrcMap(Link link)
    {
        // Generic types are erased, so only the HashMap class is checked here. Entries of other
        // types show up only when read.
        return (HashMap<String, String>)Global.tryCast(link.getDynamicValue(_dataChannelSsrcMapKey), HashMap.class);
    }

    /**
     * Selects the remote stream to delete.
     * @param link The link.
     * @return The remote stream.
     */
    static MediaStream getDeleteRemoteStream(Link link)
    {
        // Holds the link monitor so the read and the unset form one step with respect to
        // getInsertRemoteStream. Returns the stream that was stored, or null when none was.
        synchronized (link)
        {
            MediaStream remoteStream = getRemoteStream(link);
            link.unsetDynamicValue(_remoteStreamKey);
            return remoteStream;
        }
    }

    /**
     * Selects or creates a remote stream to update.
     * @param link The link.
     * @return The remote stream.
     */
    static MediaStream getInsertRemoteStream(Link link)
    {
        // Uses the same monitor as getDeleteRemoteStream, so two concurrent calls on one link
        // cannot each create and store a separate MediaStream.
        synchronized(link)
        {
            MediaStream remoteStream = getRemoteStream(link);
            if (remoteStream == null)
            {
                remoteStream = new MediaStream();

                // Stored under the remote stream key, so later getRemoteStream calls on this link
                // return this instance until it is deleted.
                link.setDynamicValue(_remoteStreamKey, remoteStream);
            }
            return remoteStream;
        }
    }

    /**
     * Gets the assigned local audio render provider.
     * @param link The link.
     * @return The assigned local audio render provider.
     */
    public static AudioRenderProvider getLocalAudioRenderProvider(Link link)
    {
        return (AudioRenderProvider)Global.tryCast(link.getDynamicValue(_localAudioRenderKey), AudioRenderProvider.class);
    }

    /**
     * Gets the assigned local video render provider.
     * @param link The link.
     * @return The assigned local video render provider.
     */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link)
    {
        return (VideoRenderProvider)Global.tryCast(link.getDynamicValue(_localVideoRenderKey), VideoRenderProvider.class);
    }

    /**
     * Gets the assigned remote audio render provider.
     * @param link The link.
     * @return The assigned remote audio render provider.
     */
    static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link)
    {
        return (RemoteAudioRenderProvider)Global.tryCast(link.getDynamicValue(_remoteAudioRenderKey), RemoteAudioRenderProvider.class);
    }

    /**
     * Gets the assigned remote data channel capture provider.
     * @param link The link.
     * @return The assigned remote data channel capture provider.
     */
    static RemoteDataChannelCaptureProvider getRemoteDataChannelCaptureProvider(Link link)
    {
        return (RemoteDataChannelCaptureProvider)Global.tryCast(link.getDynamicValue(_remoteDataChannelCaptureKey), RemoteDataChannelCaptureProvider.class);
    }

    /**
     * Gets the assigned remote data channel render provider.
     * @param link The link.
     * @return The assigned remote data channel render provider.
     */
    static RemoteDataChannelRenderProvider getRemoteDataChannelRenderProvider(Link link)
    {
        return (RemoteDataChannelRenderProvider)Global.tryCast(link.getDynamicValue(_remoteDataChannelRenderKey), RemoteDataChannelRenderProvider.class);
    }

    /**
     * Gets the remote stream.
     * @param link The link.
     * @return The remote stream.
     */
    public static MediaStream getRemoteStream(Link link)
    {
        // This read does not lock the link, so it sees whatever is stored at the moment of the
        // call, even while an insert or delete is running.
        return (MediaStream)Global.tryCast(link.getDynamicValue(_remoteStreamKey), MediaStream.class);
    }

    /**
     * Gets the video control of the assigned local video render provider.
     * @param link The link.
     * @return The video control, or null if no provider is assigned.
     */
    public static Object getRemoteVideoControl(Link link)
    {
        VideoRenderProvider renderProvider = getLocalVideoRenderProvider(link);
        if (renderProvider == null)
        {
            return null;
        }
        return renderProvider.getControl();
    }

    /**
     * Gets the assigned remote video render provider.
     * @param link The link.
     * @return The assigned remote video render provider.
     */
    static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link)
    {
        return (RemoteVideoRenderProvider)Global.tryCast(link.getDynamicValue(_remoteVideoRenderKey), RemoteVideoRenderProvider.class);
    }

    //
    // PUBLIC METHODS
    //

    /**
     * Mutes the audio on the remote stream.
     * @param link The link.
     * @return A value indicating whether the audio was muted.
     */
    public static boolean muteRemoteAudio(Link link)
    {
        // False covers both a missing stream and a false result from muteAudio, and callers cannot
        // tell the two apart.
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.muteAudio();
    }

    /**
     * Mutes the video on the remote stream.
     * @param link The link.
     * @return A value indicating whether the video was muted.
     */
    public static boolean muteRemoteVideo(Link link)
    {
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.muteVideo();
    }

    /**
     * Gets whether the audio on the remote stream is muted.
     * @param link The link.
     * @return Whether the audio on the remote stream is muted.
     */
    public static boolean remoteAudioIsMuted(Link link)
    {
        // With no stream this reports false, the same as an unmuted stream.
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.getAudioIsMuted();
    }

    /**
     * Gets whether the video on the remote stream is muted.
     * @param link The link.
     * @return Whether the video on the remote stream is muted.
     */
    public static boolean remoteVideoIsMuted(Link link)
    {
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.getVideoIsMuted();
    }

    /**
    * Renders audio on the remote stream.
    * @param link The link.
    * @param audioBuffer The audio buffer.
    */
    public static void renderRemoteAudio(Link link, AudioBuffer audioBuffer)
    {
        // Without a remote stream the buffer is dropped and the caller gets no signal.
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream != null)
        {
            remoteStream.renderAudio(audioBuffer);
        }
    }

    /**
     * Renders video on the remote stream.
     * @param link The link.
     * @param videoBuffer The video buffer.
     */
    public static void renderRemoteVideo(Link link, VideoBuffer videoBuffer)
    {
        // As with audio, with no remote stream nothing is rendered and no error is raised.
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream != null)
        {
            remoteStream.renderVideo(videoBuffer);
        }
    }

    /**
     * Sends data using the specified Data Channel.
     * @param link The link.
     * @param channel The data channel to send data on.
     * @param message The message to send.
     * @return The render result, or -1 if no render provider is assigned.
     */
    public static int sendData(Link link, DataChannelInfo channel, String message)
    {
        // -1 means no render provider is assigned. Any other value is whatever the provider's
        // render returns.
        RemoteDataChannelRenderProvider renderProvider = getRemoteDataChannelRenderProvider(link);
        if (renderProvider != null)
        {
            // channel must not be null. Its synchronization source goes into the buffer with the
            // message.
            DataChannelBuffer dataBuffer = new DataChannelBuffer(message, channel.getSynchronizationSource());
            return renderProvider.render(dataBuffer);
        }

        return -1;
    }

    /**
     * Sets the data channel SSRC map.
     * @param link The link.
     * @param remoteDataSsrcMap The remoteDataSsrcMap.
     */
    static void setDataChannelSsrcMap(Link link, HashMap<String, String> remoteDataSsrcMap)
    {
        link.setDynamicValue(_dataChannelSsrcMapKey, remoteDataSsrcMap);
    }

    /**
     * Sets the local audio render provider.
     * @param link The link.
     * @param localAudioRender The local audio render.
     */
    static void setLocalAudioRenderProvider(Link link, AudioRenderProvider localAudioRender)
    {
        // The setters are package-private, so only code in this package attaches providers. The
        // public getters only read them.
        link.setDynamicValue(_localAudioRenderKey, localAudioRender);
    }

    /**
     * Sets the local video render provider.
     * @param link The link.
     * @param localVideoRender The local video render.
     */
    static void setLocalVideoRenderProvider(Link link, VideoRenderProvider localVideoRender)
    {
        link.setDynamicValue(_localVideoRenderKey, localVideoRender);
    }

    /**
     * Sets the remote audio render provider.
     * @param link The link.
     * @param remoteAudioRender The remote audio render.
     */
    static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider remoteAudioRender)
    {
        link.setDynamicValue(_remoteAudioRenderKey, remoteAudioRender);
    }

    /**
     * Sets the remote data channel capture provider.
     * @param link The link.
     * @param remoteDataChannelCapture The remote data channel capture.
     */
    static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider remoteDataChannelCapture)
    {
        link.setDynamicValue(_remoteDataChannelCaptureKey, remoteDataChannelCapture);
    }

    /**
     * Sets the remote data channel render provider.
     * @param link The link.
     * @param remoteDataChannelRender The remote data channel render.
     */
    static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider remoteDataChannelRender)
    {
        link.setDynamicValue(_remoteDataChannelRenderKey, remoteDataChannelRender);
    }

    /**
     * Sets the remote video render provider.
     * @param link The link.
     * @param remoteVideoRender The remote video render.
     */
    static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider remoteVideoRender)
    {
        link.setDynamicValue(_remoteVideoRenderKey, remoteVideoRender);
    }

    /**
     * Toggles the mute on the remote audio stream.
     * @param link The link.
     * @return The result of the mute or unmute operation.
     */
    public static boolean toggleRemoteAudioMute(Link link)
    {
        // The state is read and then changed in two separate steps. With no remote stream this
        // reads false, calls muteRemoteAudio, and returns false.
        if (remoteAudioIsMuted(link))
        {
            return unmuteRemoteAudio(link);
        }
        else
        {
            return muteRemoteAudio(link);
        }
    }

    /**
     * Toggles the mute on the remote video stream.
     * @param link The link.
     * @return The result of the mute or unmute operation.
     */
    public static boolean toggleRemoteVideoMute(Link link)
    {
        // As with audio, with no remote stream this returns false.
        if (remoteVideoIsMuted(link))
        {
            return unmuteRemoteVideo(link);
        }
        else
        {
            return muteRemoteVideo(link);
        }
    }

    /**
     * Unmutes the audio on the remote stream.
     * @param link The link.
     * @return A value indicating whether the audio was unmuted.
     */
    public static boolean unmuteRemoteAudio(Link link)
    {
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.unmuteAudio();
    }

    /**
     * Unmutes the video on the remote stream.
     * @param link The link.
     * @return A value indicating whether the video was unmuted.
     */
    public static boolean unmuteRemoteVideo(Link link)
    {
        MediaStream remoteStream = getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.unmuteVideo();
    }

    /**
     * Unsets the data channel SSRC map.
     * @param link The link.
     */
    static boolean unsetDataChannelSsrcMap(Link link)
    {
        // Returns unsetDynamicValue's result for this key.
        return link.unsetDynamicValue(_dataChannelSsrcMapKey);
    }

    /**
     * Unsets the local audio render provider.
     * @param link The link.
     */
    static boolean unsetLocalAudioRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_localAudioRenderKey);
    }

    /**
     * Unsets the local video render provider.
     * @param link The link.
     */
    static boolean unsetLocalVideoRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_localVideoRenderKey);
    }

    /**
     * Unsets the remote audio render provider.
     * @param link The link.
     */
    static boolean unsetRemoteAudioRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteAudioRenderKey);
    }

    /**
     * Unsets the remote data channel capture provider.
     * @param link The link.
     */
    static boolean unsetRemoteDataChannelCaptureProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteDataChannelCaptureKey);
    }

    /**
     * Unsets the remote data channel render provider.
     * @param link The link.
     */
    static boolean unsetRemoteDataChannelRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteDataChannelRenderKey);
    }

    /**
     * Unsets the remote video render provider.
     * @param link The link.
     */
    static boolean unsetRemoteVideoRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteVideoRenderKey);
    }
}
