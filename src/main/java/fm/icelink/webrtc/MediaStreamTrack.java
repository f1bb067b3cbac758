/*
 * Wraps one capture source, audio or video, as a track: it passes each captured frame to listeners
 * and to attached render providers, and it relays mute, unmute and disconnect notifications. A
 * constructor creates the render lists, encoder maps and their locks, calls initialize to build
 * handler delegates bound to this track, and then sets the capture provider, which subscribes
 * those handlers and sets kind, label and enabled. On a local track each frame is encoded once per
 * targeted render, using an encoder cached by registration key. On a non-local track the buffer
 * goes to every render unchanged. end tears down the capture, renders and encoders after its first
 * call and then raises the ended event, while each render list and encoder map is guarded by its
 * own lock object.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaStreamTrack 
{
    /**
     * Builds a track around a video capture provider; the constructor is package-private, so
     * tracks are created only inside this package.
     */
    MediaStreamTrack(VideoCaptureProvider videoCapture, boolean local) throws Exception
    {
        // Collections and locks are created before anything else because initialize and
        // setVideoCapture run next, and later calls lock on these objects.
        __audioRenders = new ArrayList<AudioRenderProvider>();
        __videoRenders = new ArrayList<VideoRenderProvider>();
        __audioRendersLock = new Object();
        __videoRendersLock = new Object();
        __audioEncoders = new HashMap<String, AudioCodec>();
        __videoEncoders = new HashMap<String, VideoCodec>();
        __audioEncodersLock = new Object();
        __videoEncodersLock = new Object();

        // initialize must run before setVideoCapture, because setVideoCapture subscribes the
        // handler fields that initialize assigns; in the other order those fields would still be
        // null when passed to the provider.
        initialize(local);
        setVideoCapture(videoCapture);
    }

    /**
     * Same construction as the video constructor, but it attaches an audio capture provider, so
     * the track ends up with kind Audio.
     */
    MediaStreamTrack(AudioCaptureProvider audioCapture, boolean local) throws Exception
    {
        __audioRenders = new ArrayList<AudioRenderProvider>();
        __videoRenders = new ArrayList<VideoRenderProvider>();
        __audioRendersLock = new Object();
        __videoRendersLock = new Object();
        __audioEncoders = new HashMap<String, AudioCodec>();
        __videoEncoders = new HashMap<String, VideoCodec>();
        __audioEncodersLock = new Object();
        __videoEncodersLock = new Object();

        initialize(local);
        setAudioCapture(audioCapture);
    }

    /**
     * Stores the local flag and builds twelve delegates bound to this track, one for each capture
     * or render notification. Each delegate catches every exception, so a failure while handling a
     * frame or a notification never leaves invoke.
     */
    private void initialize(boolean local) throws Exception
    {
        setLocal(local);

        // The delegates are kept in fields so that the same instances are handed to the provider
        // add and remove calls in the capture setters and in the render add and remove methods.
        final MediaStreamTrack audioFrameTrack = this;
        _onAudioFrameCapturedEvent = new SingleAction<AudioFrameCapturedArgs>() 
        {
            public void invoke(AudioFrameCapturedArgs e) 
            {
                // Any exception here is discarded without logging, including one from encoding or
                // rendering, so that frame is simply lost for the renders it had not reached yet.
                try
                {	
                    audioFrameTrack.onAudioFrameCaptured(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoFrameTrack = this;
        _onVideoFrameCapturedEvent = new SingleAction<VideoFrameCapturedArgs>() 
        {
            public void invoke(VideoFrameCapturedArgs e) 
            {
                try
                {	
                    videoFrameTrack.onVideoFrameCaptured(e);
                }
                catch (Exception ex) {}
            }
        };
        
        final MediaStreamTrack audioCaptureMutedTrack = this;
        _onAudioCaptureMutedEvent = new SingleAction<AudioCaptureMutedArgs>() 
        {
            public void invoke(AudioCaptureMutedArgs e) 
            {
                try
                {	
                    audioCaptureMutedTrack.onAudioCaptureMuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoCaptureMutedTrack = this;
        _onVideoCaptureMutedEvent = new SingleAction<VideoCaptureMutedArgs>() 
        {
            public void invoke(VideoCaptureMutedArgs e) 
            {
                try
                {	
                    videoCaptureMutedTrack.onVideoCaptureMuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack audioCaptureUnmutedTrack = this;
        _onAudioCaptureUnmutedEvent = new SingleAction<AudioCaptureUnmutedArgs>() 
        {
            public void invoke(AudioCaptureUnmutedArgs e) 
            {
                try
                {	
                    audioCaptureUnmutedTrack.onAudioCaptureUnmuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoCaptureUnmutedTrack = this;
        _onVideoCaptureUnmutedEvent = new SingleAction<VideoCaptureUnmutedArgs>() 
        {
            public void invoke(VideoCaptureUnmutedArgs e) 
            {
                try
                {	
                    videoCaptureUnmutedTrack.onVideoCaptureUnmuted(e);
                }
                catch (Exception ex) {}
            }
        };
        
        final MediaStreamTrack audioRenderMutedTrack = this;
        _onAudioRenderMutedEvent = new SingleAction<AudioRenderMutedArgs>() 
        {
            public void invoke(AudioRenderMutedArgs e) 
            {
                try
                {	
                    audioRenderMutedTrack.onAudioRenderMuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoRenderMutedTrack = this;
        _onVideoRenderMutedEvent = new SingleAction<VideoRenderMutedArgs>() 
        {
            public void invoke(VideoRenderMutedArgs e) 
            {
                try
                {	
                    videoRenderMutedTrack.onVideoRenderMuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack audioRenderUnmutedTrack = this;
        _onAudioRenderUnmutedEvent = new SingleAction<AudioRenderUnmutedArgs>() 
        {
            public void invoke(AudioRenderUnmutedArgs e) 
            {
                try
                {	
                    audioRenderUnmutedTrack.onAudioRenderUnmuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoRenderUnmutedTrack = this;
        _onVideoRenderUnmutedEvent = new SingleAction<VideoRenderUnmutedArgs>() 
        {
            public void invoke(VideoRenderUnmutedArgs e) 
            {
                try
                {	
                    videoRenderUnmutedTrack.onVideoRenderUnmuted(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack audioDisconnectedTrack = this;
        _onAudioDisconnectedEvent = new SingleAction<AudioCaptureDisconnectedArgs>() 
        {
            public void invoke(AudioCaptureDisconnectedArgs e) 
            {
                try
                {	
                    audioDisconnectedTrack.onAudioDisconnected(e);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStreamTrack videoDisconnectedTrack = this;
        _onVideoDisconnectedEvent = new SingleAction<VideoCaptureDisconnectedArgs>() 
        {
            public void invoke(VideoCaptureDisconnectedArgs e) 
            {
                try
                {	
                    videoDisconnectedTrack.onVideoDisconnected(e);
                }
                catch (Exception ex) {}
            }
        };
    }

    /**
     * Set by whichever capture setter last attached a non-null provider; clearing the provider
     * leaves the old kind in place.
     */
    private MediaStreamTrackKind _kind;
    public MediaStreamTrackKind getKind()
    {
        return _kind;
    }
    private void setKind(MediaStreamTrackKind value)
    {
        _kind = value;
    }

    /**
     * Copied from the capture provider when it is attached; it keeps its value after the provider
     * is cleared.
     */
    private String _label;
    public String getLabel()
    {
        return _label;
    }
    private void setLabel(String value)
    {
        _label = value;
    }

    /**
     * Gates every frame and mute handler: while false, captured frames and mute or unmute
     * notifications are ignored. It becomes true when a capture provider is attached and false
     * when the provider is set to null, which end does.
     */
    private boolean _enabled;
    public boolean getEnabled()
    {
        return _enabled;
    }
    private void setEnabled(boolean value)
    {
        _enabled = value; 
    }

    /**
     * Changed only by the capture mute and unmute handlers, and only while the track is enabled,
     * so it follows the last notification received rather than the return value of muteCapture.
     */
    private boolean __captureMuted;
    public boolean getIsCaptureMuted()
    {
        return __captureMuted;
    }

    /**
     * One flag shared by all renders, so the last mute or unmute notification from any audio or
     * video render decides its value.
     */
    private boolean __renderMuted;
    public boolean getIsRenderMuted()
    {
        return __renderMuted;
    }

    private MediaStreamTrackState _state;
    public MediaStreamTrackState getState()
    {
        return _state;
    }
    private void setState(MediaStreamTrackState value)
    {
        _state = value; 
    }

    /**
     * Chooses between the encoded path and the decoded path in the frame handlers; it is set once,
     * in initialize.
     */
    private boolean _local;
    public boolean getLocal()
    {
        return _local;
    }
    private void setLocal(boolean value)
    {
        _local = value; 
    }

    /**
     * Set to true only by end and never cleared; getAudioCodec and getVideoCodec read it so that
     * no encoder is created after teardown.
     */
    private boolean _ended;
    public boolean getEnded()
    {
        return _ended;
    }
    private void setEnded(boolean value)
    {
        _ended = value;
    }
    /**
     * Guards only the check-and-set at the start of end, so that when two calls race exactly one
     * of them goes on to the teardown.
     */
    private Object _endedLock = new Object();

    private AudioCaptureProvider __audioCapture;
    AudioCaptureProvider getAudioCapture()
    {
        return __audioCapture;
    }
    /**
     * Replaces the audio source. The old provider is unsubscribed, stopped and destroyed, so the
     * track owns whatever provider it holds. Passing null detaches and disables the track.
     */
    private void setAudioCapture(AudioCaptureProvider value)
    {
        // Null-safe change test: from null to provider P counts as a change, while P to an equal P
        // and null to null do nothing, so the same provider is never subscribed twice.
        if (__audioCapture == null ? value != null : !__audioCapture.equals(value))
        {
            if (__audioCapture != null)
            {
                // Handlers are removed before stopInternal, so any event the old provider raises
                // while stopping no longer reaches this track.
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);

                __audioCapture.stopInternal();
                __audioCapture.destroyInternal();
            }

            __audioCapture = value;

            if (__audioCapture != null)
            {
	            __audioCapture.addOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.addOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.addOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.addOnDisconnected(_onAudioDisconnectedEvent);

                // Kind, label and enabled are set only once the new provider's handlers are
                // subscribed.
                this.setKind(MediaStreamTrackKind.Audio);
                this.setLabel(__audioCapture.getLabel());
                this.setEnabled(true);
            }
            else
            {
                this.setEnabled(false);
            }
        }
    }

    private VideoCaptureProvider __videoCapture;
    VideoCaptureProvider getVideoCapture()
    {
        return __videoCapture;
    }
    /**
     * Mirrors setAudioCapture for the video source, with the same change test, teardown of the old
     * provider and enabling rule; unlike the audio setter, it can be called from elsewhere in the
     * package.
     */
    void setVideoCapture(VideoCaptureProvider value)
    {
        if (__videoCapture == null ? value != null : !__videoCapture.equals(value))
        {
            if (__videoCapture != null)
            {
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);

                __videoCapture.stopInternal();
                __videoCapture.destroyInternal();
            }

            __videoCapture = value;

            if (__videoCapture != null)
            {
	            __videoCapture.addOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.addOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.addOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.addOnDisconnected(_onVideoDisconnectedEvent);

                this.setKind(MediaStreamTrackKind.Video);
                this.setLabel(__videoCapture.getLabel());
                this.setEnabled(true);
            }
            else
            {
                this.setEnabled(false);
            }
        }
    }

    private ArrayList<AudioRenderProvider> __audioRenders;
    /**
     * Returns a copy made under the lock, so callers can loop over it without holding the lock and
     * without being disturbed by a concurrent add or remove. It is empty, not null, when there are
     * no renders.
     */
    AudioRenderProvider[] getAudioRenders()
    {
        synchronized (__audioRendersLock)
        {
            return __audioRenders.toArray(new AudioRenderProvider[0]);
        }
    }
    private Object __audioRendersLock;
    /**
     * Subscribes the render's mute and unmute notifications and then appends the render.
     * Duplicates are not checked, so the same provider added twice is listed twice and receives
     * each frame twice.
     */
    void addAudioRender(AudioRenderProvider audioRender)
    {
        synchronized (__audioRendersLock)
        {
            audioRender.addOnMuted(_onAudioRenderMutedEvent);
            audioRender.addOnUnmuted(_onAudioRenderUnmutedEvent);
            __audioRenders.add(audioRender);
        }
    }
    /**
     * Unsubscribes the handlers even when the render is not in the list. The list removal drops
     * only the first matching entry and returns false when none matched.
     */
    boolean removeAudioRender(AudioRenderProvider audioRender)
    {
        synchronized (__audioRendersLock)
        {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);
            return __audioRenders.remove(audioRender);
        }  
    }

    /**
     * Video counterpart of the audio render list; the same snapshot, add and remove rules apply.
     */
    private ArrayList<VideoRenderProvider> __videoRenders;
    VideoRenderProvider[] getVideoRenders()
    {
        synchronized (__videoRendersLock)
        {
            return __videoRenders.toArray(new VideoRenderProvider[0]);
        }
    }
    private Object __videoRendersLock;
    void addVideoRender(VideoRenderProvider videoRender)
    {
        synchronized (__videoRendersLock)
        {
            videoRender.addOnMuted(_onVideoRenderMutedEvent);
            videoRender.addOnUnmuted(_onVideoRenderUnmutedEvent);
            __videoRenders.add(videoRender);
        }
    }
    boolean removeVideoRender(VideoRenderProvider videoRender)
    {
        synchronized (__videoRendersLock)
        {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);
            return __videoRenders.remove(videoRender);
        }  
    }

    /**
     * Encoders are keyed by registration key, so renders whose registrations share a key share one
     * encoder instance; end destroys them all and then replaces the map.
     */
    private HashMap<String, AudioCodec> __audioEncoders;
    private Object __audioEncodersLock;
    /**
     * Returns the cached encoder for the registration's key, or creates and caches one under the
     * lock, so concurrent frames never create two encoders for one key. A failed creation is
     * logged and not cached, so it returns null and is tried again, and logged again, on the next
     * frame. Once the track has ended nothing is created, since end has already destroyed the
     * cached encoders and would not destroy a new one.
     */
    private AudioCodec getAudioCodec(AudioRegistration registration) throws Exception
    {
        synchronized (__audioEncodersLock)
        {
            AudioCodec audioCodec = null;
            Holder<AudioCodec> audioCodecHolder = new Holder<AudioCodec>(audioCodec);
            boolean found = HashMapExtensions.tryGetValue(__audioEncoders, registration.getKey(), audioCodecHolder);
            audioCodec = audioCodecHolder.getValue();
            if (!found && !this.getEnded())
            {
                Log.infoFormat("Creating audio encoder: {0}", new String[] { registration.getKey() });

                try
                {
                    audioCodec = registration.createCodec();
                    HashMapExtensions.getItem(__audioEncoders).put(registration.getKey(), audioCodec);
                }
                catch (Exception ex)
                {
                    Log.error(StringExtensions.format("Could not create audio encoder: {0}", registration.getKey()), ex);
                }
            }
            return audioCodec;
        }
    }

    private HashMap<String, VideoCodec> __videoEncoders;
    private Object __videoEncodersLock;
    /**
     * Mirrors getAudioCodec: it returns the cached encoder, or creates and caches one only when
     * the key is missing and the track has not ended. A failed creation is logged, nothing is
     * cached, and null is returned.
     */
    private VideoCodec getVideoCodec(VideoRegistration registration) throws Exception
    {
        synchronized (__videoEncodersLock)
        {
            VideoCodec videoCodec = null;
            Holder<VideoCodec> videoCodecHolder = new Holder<VideoCodec>(videoCodec);
            boolean found = HashMapExtensions.tryGetValue(__videoEncoders, registration.getKey(), videoCodecHolder);
            videoCodec = videoCodecHolder.getValue();
            if (!found && !this.getEnded())
            {
                Log.infoFormat("Creating video encoder: {0}", new String[] { registration.getKey() });

                try
                {
                    videoCodec = registration.createCodec();
                    HashMapExtensions.getItem(__videoEncoders).put(registration.getKey(), videoCodec);
                }
                catch (Exception ex)
                {
                    Log.error(StringExtensions.format("Could not create video encoder: {0}", registration.getKey()), ex);
                }
            }
            return videoCodec;
        }
    }

    /**
     * Listener fields are combined and removed through Delegate, and each holds the current chain
     * of subscribers or null when it has none.
     */
    private SingleAction<MediaStreamTrack> _onRenderMuted;
    public void addOnRenderMuted(SingleAction<MediaStreamTrack> value)
    {
        _onRenderMuted = (SingleAction) Delegate.combine(_onRenderMuted, value);
    }
    public void removeOnRenderMuted(SingleAction<MediaStreamTrack> value)
    {
        _onRenderMuted = (SingleAction) Delegate.remove(_onRenderMuted, value);
    }

    private SingleAction<MediaStreamTrack> _onRenderUnmuted;
    public void addOnRenderUnmuted(SingleAction<MediaStreamTrack> value)
    {
        _onRenderUnmuted = (SingleAction) Delegate.combine(_onRenderUnmuted, value);
    }
    public void removeOnRenderUnmuted(SingleAction<MediaStreamTrack> value)
    {
        _onRenderUnmuted = (SingleAction) Delegate.remove(_onRenderUnmuted, value);
    }

    private SingleAction<MediaStreamTrack> _onCaptureMuted;
    public void addOnCaptureMuted(SingleAction<MediaStreamTrack> value)
    {
        _onCaptureMuted = (SingleAction) Delegate.combine(_onCaptureMuted, value);
    }
    public void removeOnCaptureMuted(SingleAction<MediaStreamTrack> value)
    {
        _onCaptureMuted = (SingleAction) Delegate.remove(_onCaptureMuted, value);
    }

    private SingleAction<MediaStreamTrack> _onCaptureUnmuted;
    public void addOnCaptureUnmuted(SingleAction<MediaStreamTrack> value)
    {
        _onCaptureUnmuted = (SingleAction) Delegate.combine(_onCaptureUnmuted, value);
    }
    public void removeOnCaptureUnmuted(SingleAction<MediaStreamTrack> value)
    {
        _onCaptureUnmuted = (SingleAction) Delegate.remove(_onCaptureUnmuted, value);
    }

    private SingleAction<MediaStreamTrack> _onEnded;
    public void addOnEnded(SingleAction<MediaStreamTrack> value)
    {
        _onEnded = (SingleAction) Delegate.combine(_onEnded, value);
    }
    public void removeOnEnded(SingleAction<MediaStreamTrack> value)
    {
        _onEnded = (SingleAction) Delegate.remove(_onEnded, value);
    }

    private DoubleAction<MediaStreamTrack, AudioBuffer> _onAudioCaptured;
    public void addOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioBuffer> value)
    {
        _onAudioCaptured = (DoubleAction) Delegate.combine(_onAudioCaptured, value);
    }
    public void removeOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioBuffer> value)
    {
        _onAudioCaptured = (DoubleAction) Delegate.remove(_onAudioCaptured, value);
    }

    private DoubleAction<MediaStreamTrack, VideoBuffer> _onVideoCaptured;
    public void addOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoBuffer> value)
    {
        _onVideoCaptured = (DoubleAction) Delegate.combine(_onVideoCaptured, value);
    }
    public void removeOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoBuffer> value)
    {
        _onVideoCaptured = (DoubleAction) Delegate.remove(_onVideoCaptured, value);
    }

    private SingleAction<AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;
    private SingleAction<VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;
    private SingleAction<AudioCaptureMutedArgs> _onAudioCaptureMutedEvent;
    private SingleAction<VideoCaptureMutedArgs> _onVideoCaptureMutedEvent;
    private SingleAction<AudioCaptureUnmutedArgs> _onAudioCaptureUnmutedEvent;
    private SingleAction<VideoCaptureUnmutedArgs> _onVideoCaptureUnmutedEvent;
    private SingleAction<AudioCaptureDisconnectedArgs> _onAudioDisconnectedEvent;
    private SingleAction<VideoCaptureDisconnectedArgs> _onVideoDisconnectedEvent;
    private SingleAction<AudioRenderMutedArgs> _onAudioRenderMutedEvent;
    private SingleAction<VideoRenderMutedArgs> _onVideoRenderMutedEvent;
    private SingleAction<AudioRenderUnmutedArgs> _onAudioRenderUnmutedEvent;
    private SingleAction<VideoRenderUnmutedArgs> _onVideoRenderUnmutedEvent;

    /**
     * Sends a buffer supplied by the caller to every audio render through render, using a snapshot
     * of the list; the capture path calls renderInternal instead.
     */
    public void renderAudio(AudioBuffer audioBuffer)
    {
        AudioRenderProvider[] audioRenders = this.getAudioRenders();

        for (AudioRenderProvider audioRender : audioRenders)
        {
            audioRender.render(audioBuffer);
        }
    }

    /**
     * Video counterpart of renderAudio: each render in a snapshot of the list receives the
     * caller's buffer through render.
     */
    public void renderVideo(VideoBuffer videoBuffer)
    {
        VideoRenderProvider[] videoRenders = this.getVideoRenders();

        for (VideoRenderProvider videoRender : videoRenders)
        {
            videoRender.render(videoBuffer);
        }
    }

    /**
     * Mutes the audio provider and then the video provider, whichever exist. The result comes from
     * the last call made, so if audio mute returns false and video mute returns true, the method
     * returns true. With no provider it returns true.
     */
    public boolean muteCapture() 
	{
        boolean result = true;

        AudioCaptureProvider audioProvider = this.getAudioCapture();
        if (audioProvider != null)
        {
            result = audioProvider.mute();
        }
        VideoCaptureProvider videoProvider = this.getVideoCapture();
        if (videoProvider != null)
        {
            result = videoProvider.mute();
        }

        return result;
    }

    /**
     * Same rules as muteCapture: the last existing provider's unmute result is returned, and with
     * none the result is true.
     */
    public boolean unmuteCapture() 
	{
        boolean result = true;

        AudioCaptureProvider audioProvider = this.getAudioCapture();
        if (audioProvider != null)
        {
            result = audioProvider.unmute();
        }
        VideoCaptureProvider videoProvider = this.getVideoCapture();
        if (videoProvider != null)
        {
            result = videoProvider.unmute();
        }

        return result;
    }

    /**
     * Because the and-expression short-circuits, once one render returns false the renders after
     * it are not asked to mute. With renders A, B and C where A returns false, B and C are skipped
     * and the result is false. With no renders the result is true.
     */
    public boolean muteRender() 
	{
        boolean result = true;

        AudioRenderProvider[] audioRenderProviders = this.getAudioRenders();
        if (audioRenderProviders != null)
        {
            for (AudioRenderProvider audioProvider : audioRenderProviders)
            {
                result = result && audioProvider.mute();
            }
        }
        VideoRenderProvider[] videoRenderProviders = this.getVideoRenders();
        if (videoRenderProviders != null)
        {
            for (VideoRenderProvider videoProvider : videoRenderProviders)
            {
                result = result && videoProvider.mute();
            }
        }

        return result;
    }

    /**
     * Same short-circuit rule as muteRender: after the first false from any audio or video render,
     * the remaining renders do not have unmute called.
     */
    public boolean unmuteRender() 
	{
        boolean result = true;

        AudioRenderProvider[] audioRenderProviders = this.getAudioRenders();
        if (audioRenderProviders != null)
        {
            for (AudioRenderProvider audioProvider : audioRenderProviders)
            {
                result = result && audioProvider.unmute();
            }
        }
        VideoRenderProvider[] renderProviders = this.getVideoRenders();
        if (renderProviders != null)
        {
            for (VideoRenderProvider videoProvider : renderProviders)
            {
                result = result && videoProvider.unmute();
            }
        }

        return result;
    }

    /**
     * The mute flag is set before listeners are notified, so a listener that calls
     * getIsCaptureMuted sees true.
     */
    private void onAudioCaptureMuted(AudioCaptureMutedArgs e)
    {
        if (this.getEnabled())
        {
            __captureMuted = true;
            // The field is read into a local first, so a concurrent remove that sets it to null
            // between the check and the call cannot cause a null dereference.
            SingleAction<MediaStreamTrack> onCaptureMuted = _onCaptureMuted;
		    if (onCaptureMuted != null) onCaptureMuted.invoke(this);
        }
    }

    private void onVideoCaptureMuted(VideoCaptureMutedArgs e)
    {
        if (this.getEnabled())
        {
            __captureMuted = true;
            SingleAction<MediaStreamTrack> onCaptureMuted = _onCaptureMuted;
		    if (onCaptureMuted != null) onCaptureMuted.invoke(this);
        }
    }

    private void onAudioCaptureUnmuted(AudioCaptureUnmutedArgs e)
    {
        if (this.getEnabled())
        {
            __captureMuted = false;
            SingleAction<MediaStreamTrack> onCaptureUnmuted = _onCaptureUnmuted;
		    if (onCaptureUnmuted != null) onCaptureUnmuted.invoke(this);
        }
    }

    private void onVideoCaptureUnmuted(VideoCaptureUnmutedArgs e)
    {
        if (this.getEnabled())
        {
            __captureMuted = false;
            SingleAction<MediaStreamTrack> onCaptureUnmuted = _onCaptureUnmuted;
		    if (onCaptureUnmuted != null) onCaptureUnmuted.invoke(this);
        }
    }

    /**
     * A disconnect from the capture provider ends the whole track. That call to end runs inside
     * the provider's own event, and it stops and destroys that same provider.
     */
    private void onAudioDisconnected(AudioCaptureDisconnectedArgs e)
    {
        this.end();
    }

    private void onVideoDisconnected(VideoCaptureDisconnectedArgs e)
    {
        this.end();
    }

    /**
     * Any audio render reporting mute sets the one shared render-muted flag before render-muted
     * listeners are notified.
     */
    private void onAudioRenderMuted(AudioRenderMutedArgs e)
    {
        if (this.getEnabled())
        {
            __renderMuted = true;
            SingleAction<MediaStreamTrack> onRenderMuted = _onRenderMuted;
            if (onRenderMuted != null) onRenderMuted.invoke(this);
        }
    }

    private void onVideoRenderMuted(VideoRenderMutedArgs e)
    {
        if (this.getEnabled())
        {
            __renderMuted = true;
            SingleAction<MediaStreamTrack> onRenderMuted = _onRenderMuted;
            if (onRenderMuted != null) onRenderMuted.invoke(this);
        }
    }

    private void onAudioRenderUnmuted(AudioRenderUnmutedArgs e)
    {
        if (this.getEnabled())
        {
            __renderMuted = false;
            SingleAction<MediaStreamTrack> onRenderUnmuted = _onRenderUnmuted;
            if (onRenderUnmuted != null) onRenderUnmuted.invoke(this);
        }
    }

    private void onVideoRenderUnmuted(VideoRenderUnmutedArgs e)
    {
        if (this.getEnabled())
        {
            __renderMuted = false;
            SingleAction<MediaStreamTrack> onRenderUnmuted = _onRenderUnmuted;
            if (onRenderUnmuted != null) onRenderUnmuted.invoke(this);
        }
    }

    /**
     * Handles one captured audio frame when the track is enabled. Capture listeners receive the
     * buffer first, before any encode call. Then the buffer is either encoded and sent to each
     * targeted remote render, on a local track, or passed unchanged to every render.
     */
    private void onAudioFrameCaptured(AudioFrameCapturedArgs e) throws Exception
    {	
        if (this.getEnabled())
        {
            DoubleAction<MediaStreamTrack, AudioBuffer> onAudioCaptured = _onAudioCaptured;
            if (onAudioCaptured != null)
            {
                onAudioCaptured.invoke(this, e.getBuffer());
            }

            // Takes a snapshot of the renders, so a render added or removed during this frame does
            // not affect it.
            AudioRenderProvider[] audioRenders = this.getAudioRenders();

            if (this.getLocal()) // Encoded path
            {
                for (AudioRenderProvider audioRender : audioRenders)
			    {
                    // On a local track every audio render must be a RemoteAudioRenderProvider. Any
                    // other type throws here; the exception is swallowed by the delegate from
                    // initialize, and the renders after it miss this frame.
                    RemoteAudioRenderProvider remoteAudioRender = (RemoteAudioRenderProvider)audioRender;

                    boolean targeted = true;

                    // Null target ids mean the frame goes to every render, and a render without a
                    // link is always targeted. With targets ["a","b"], a render linked to peer "c"
                    // is skipped.
                    String[] targetedPeerIds = e.getPeerIds();
                    if (targetedPeerIds != null && remoteAudioRender.getLink() != null)
                    {
                        targeted = peerIdExists(remoteAudioRender.getLink().getPeerId(), targetedPeerIds);
                    }

                    if (targeted)
                    {
                        AudioRegistration registration = remoteAudioRender.getRegistration();
                        // Null when encoder creation failed or the track has ended; in that case
                        // this render gets nothing for this frame.
                        AudioCodec audioCodec = getAudioCodec(registration);
                        if (audioCodec != null)
                        {
                            // RTCP packets queued on this render are drained and handed to its
                            // encoder before this frame is encoded with it.
                            RTCPPacket[] localRtcpPackets = remoteAudioRender.dequeueRtcpPackets();
                            if (localRtcpPackets != null)
                            {
                                audioCodec.processRTCP(localRtcpPackets);
                            }
                            // The same buffer object is encoded and rendered for each targeted
                            // render in turn, each time with that render's encoder.
                            e.getBuffer().encode(audioCodec);
                            remoteAudioRender.renderInternal(e.getBuffer());
                        }
                    }
			    }
            }
            else // Decoded path
            {
                // Non-local track: the buffer goes to every render without a cast, target filter
                // or encoding.
                for (AudioRenderProvider audioRender : audioRenders)
                {
                    audioRender.renderInternal(e.getBuffer());
                }
            }
        }
    }

    /**
     * Linear scan with null-safe equality, so a null peer id matches a null entry. An empty,
     * non-null target array matches nothing, so that frame reaches no remote render.
     */
    private boolean peerIdExists(String peerId, String[] peerIds)
    {
        for (String currentPeerId : peerIds)
        {
            if (peerId == null ? currentPeerId == null : peerId.equals(currentPeerId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Video counterpart of onAudioFrameCaptured, with the same order: listeners first, then
     * encoding per targeted RemoteVideoRenderProvider on a local track, or unchanged delivery to
     * every render on a non-local track.
     */
    private void onVideoFrameCaptured(VideoFrameCapturedArgs e) throws Exception
    {	
        if (this.getEnabled())
        {
            DoubleAction<MediaStreamTrack, VideoBuffer> onVideoCaptured = _onVideoCaptured;
            if (onVideoCaptured != null)
            {
                onVideoCaptured.invoke(this, e.getBuffer());
            }

            VideoRenderProvider[] videoRenders = this.getVideoRenders();

            if (this.getLocal()) // Encoded path
            {
                for (VideoRenderProvider videoRender : videoRenders)
			    {
                    // As on the audio path, a render that is not a RemoteVideoRenderProvider
                    // throws here. The exception is swallowed, and the remaining renders miss this
                    // frame.
                    RemoteVideoRenderProvider remoteVideoRender = (RemoteVideoRenderProvider)videoRender;

                    boolean targeted = true;

                    String[] targetedPeerIds = e.getPeerIds();
                    if (targetedPeerIds != null && remoteVideoRender.getLink() != null)
                    {
                        targeted = peerIdExists(remoteVideoRender.getLink().getPeerId(), targetedPeerIds);
                    }

                    if (targeted)
                    {
                        VideoRegistration registration = remoteVideoRender.getRegistration();
                        // A null encoder, from a failed creation or an ended track, skips this
                        // render for this frame.
                        VideoCodec videoCodec = getVideoCodec(registration);
                        if (videoCodec != null)
                        {
                            RTCPPacket[] localRtcpPackets = remoteVideoRender.dequeueRtcpPackets();
                            if (localRtcpPackets != null)
                            {
                                videoCodec.processRTCP(localRtcpPackets);
                            }
                            e.getBuffer().encode(videoCodec);
                            remoteVideoRender.renderInternal(e.getBuffer());
                        }
                    }
			    }
            }
            else // Decoded path
            {
                for (VideoRenderProvider videoRender : videoRenders)
                {
                    videoRender.renderInternal(e.getBuffer());
                }
            }
        }
    }

    /**
     * Tears the track down after its first call; later calls return at once. The ended flag is set
     * before any teardown, so the codec getters stop creating encoders that this teardown would
     * never destroy.
     */
    void end()
    {
        synchronized (_endedLock)
        {
            if (this.getEnded())
            {
                return;
            }

            // Only the check-and-set is done under the lock; the teardown below runs outside it,
            // so the slow destroy calls do not hold up other callers of end.
            this.setEnded(true);
        }
        
        // Captures are cleared first: their handlers are unsubscribed and enabled becomes false,
        // so no new frame starts the encoding path while renders and encoders are being destroyed.
        this.setAudioCapture(null);
        this.setVideoCapture(null);

        synchronized (__audioRendersLock)
        {
            for (AudioRenderProvider audioRender : __audioRenders)
            {
                audioRender.destroyInternal();
            }
            // The list is replaced rather than cleared, so snapshots already handed out keep their
            // old contents.
            __audioRenders = new ArrayList<AudioRenderProvider>();
        }

        synchronized (__videoRendersLock)
        {
            for (VideoRenderProvider videoRender : __videoRenders)
            {
                videoRender.destroyInternal();
            }
            __videoRenders = new ArrayList<VideoRenderProvider>();
        }

        synchronized (__audioEncodersLock)
        {
            // A failure to destroy one encoder is logged and the loop continues, so the other
            // encoders are still destroyed.
            for (AudioCodec audioCodec : HashMapExtensions.getValues(__audioEncoders))
            {
                Log.infoFormat("Destroying audio encoder: {0}", new String[] { audioCodec.getKey() });

                try
                {
                    audioCodec.destroyInternal();
                }
                catch (Exception ex)
                {
                    Log.error(StringExtensions.format("Could not destroy audio encoder: {0}", audioCodec.getKey()), ex);
                }
            }
            // Since the ended flag is already set, getAudioCodec adds nothing to this new map
            // afterward.
            __audioEncoders = new HashMap<String, AudioCodec>();
        }

        synchronized (__videoEncodersLock)
        {
            for (VideoCodec videoCodec : HashMapExtensions.getValues(__videoEncoders))
            {
                Log.infoFormat("Destroying video encoder: {0}", new String[] { videoCodec.getKey() });

                try
                {
                    videoCodec.destroyInternal();
                }
                catch (Exception ex)
                {
                    Log.error(StringExtensions.format("Could not destroy video encoder: {0}", videoCodec.getKey()), ex);
                }
            }
            __videoEncoders = new HashMap<String, VideoCodec>();
        }

        // Ended listeners run last, once the capture, renders and encoders have been torn down.
        SingleAction<MediaStreamTrack> onEnded = _onEnded;
        if (onEnded != null) onEnded.invoke(this);
    }
}
