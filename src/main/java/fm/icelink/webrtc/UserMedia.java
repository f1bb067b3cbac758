/*
 * getMedia fills in default capture providers and render-provider factories on the caller's args,
 * builds a LocalMediaStream and stores the args on that stream under a fixed key before
 * initializing it. The initialize callback reads the args back, copies the device and format
 * choices into LocalStartArgs and starts the stream. The start success or failure handler reads
 * the args once more and raises onSuccess or onFailure, then onComplete. The request state travels
 * with the stream rather than in fields, so the only static field is the key name.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.Global;
import fm.SingleAction;

/**
 * Provides user-facing access to local media.
 */
public class UserMedia
{
    /**
     * Key shared by getMedia and the three callbacks that read the args back from the stream; all
     * of them must use this same value.
     */
    private static String _getMediaArgsKey = "fm.icelink.webrtc.usermedia.getmediaargs";
    
    /**
     * Gets the available audio device names from the audio capture provider.
     * @param captureProvider An audio capture provider.
     */
    public static String[] getAudioDeviceNames(AudioCaptureProvider captureProvider)
    {
        // A null provider yields an empty array rather than null, so callers can iterate the
        // result without a null check.
        if (captureProvider == null)
            return new String[0];
        return captureProvider.getDeviceNames();
    }
    
    /**
     * Gets the available audio device names from the default audio capture provider.
     */
    public static String[] getAudioDeviceNames()
    {
        // When ProviderFactory gives null, the overload above turns it into an empty array.
        return UserMedia.getAudioDeviceNames(ProviderFactory.getAudioCaptureProvider());
    }
    
    /**
     * Gets the video device names from the video capture provider.
     * @param captureProvider A video capture provider.
     */
    public static String[] getVideoDeviceNames(VideoCaptureProvider captureProvider)
    {
        // Same null handling as the audio overload: an empty array, never null.
        if (captureProvider == null)
            return new String[0];
        return captureProvider.getDeviceNames();
    }
    
    /**
     * Gets the video device names from the default video capture provider.
     */
    public static String[] getVideoDeviceNames()
    {
        return UserMedia.getVideoDeviceNames(ProviderFactory.getVideoCaptureProvider());
    }
    
    /**
     * Gets user media.
     * @param getMediaArgs A set of getMedia args.
     */
    public static void getMedia(final GetMediaArgs getMediaArgs) throws Exception
    {
        // validate getMediaArgs
        if (getMediaArgs == null)
            throw new Exception("getMediaArgs cannot be null.");
        // add platform-dependent defaults
        if (getMediaArgs.getAudio())
        {
            // A default is looked up only when audio is requested and the caller supplied no
            // provider; a caller's provider is kept as is.
            if (getMediaArgs.getAudioCaptureProvider() == null)
                getMediaArgs.setAudioCaptureProvider(ProviderFactory.getAudioCaptureProvider());
            // Checked again after the default lookup, so a platform without a default fails here,
            // before any stream is created.
            if (getMediaArgs.getAudioCaptureProvider() == null)
                throw new Exception("AudioCaptureProvider must be set to capture audio media (no default exists for this platform).");
        }
        // The render factory is filled in whether or not audio is requested; the wrapper turns any
        // exception from ProviderFactory into a null result when invoke() is called, not into an
        // error here.
        if (getMediaArgs.getCreateAudioRenderProvider() == null)
            getMediaArgs.setCreateAudioRenderProvider(new EmptyFunction<AudioRenderProvider>() {
                public AudioRenderProvider invoke() {
                    try {
                        return ProviderFactory.getAudioRenderProvider();
                    }
                    catch (Exception ex) {
                        return null;
                    }
                }
            });
        // Same rule as audio: look up a default only if video is wanted and no provider was given.
        if (getMediaArgs.getVideo())
        {
            if (getMediaArgs.getVideoCaptureProvider() == null)
                getMediaArgs.setVideoCaptureProvider(ProviderFactory.getVideoCaptureProvider());
            
            if (getMediaArgs.getVideoCaptureProvider() == null)
                throw new Exception("VideoCaptureProvider must be set to capture video media (no default exists for this platform).");
        }
        // As with audio, this factory is set even when video is off, and a lookup failure becomes
        // null from invoke().
        if (getMediaArgs.getCreateVideoRenderProvider() == null)
        {
            getMediaArgs.setCreateVideoRenderProvider(new EmptyFunction<VideoRenderProvider>(){
                public VideoRenderProvider invoke()
                {
                    try {
                        return ProviderFactory.getVideoRenderProvider();
                    }
                    catch (Exception ex) {
                        return null;
                    }
                }
            });
        }
        
        // create local stream
        final LocalMediaStream localStream = new LocalMediaStream();
        // These are null for a media type that was not requested and had no provider supplied.
        localStream.setAudioCaptureProvider(getMediaArgs.getAudioCaptureProvider());
        localStream.setVideoCaptureProvider(getMediaArgs.getVideoCaptureProvider());
        localStream.setCreateAudioRenderProvider(getMediaArgs.getCreateAudioRenderProvider());
        localStream.setCreateVideoRenderProvider(getMediaArgs.getCreateVideoRenderProvider());
        // The callbacks receive only the stream, so this stored value is their only route back to
        // the caller's args.
        localStream.setDynamicValue(_getMediaArgsKey, getMediaArgs);
        // An exception from the callback, including a failed args lookup, is raised as a failure.
        localStream.initialize(new SingleAction<LocalMediaStream>() {
            public void invoke(LocalMediaStream callArg) {
                try {
                    UserMedia.onLocalStreamInitialize(callArg);
                }
                catch (Exception ex) {
                    // Failure is raised before complete, the same order the start handlers use.
                    UserMedia.raiseGetMediaFailure(getMediaArgs, ex);
                    UserMedia.raiseGetMediaComplete(getMediaArgs);
                }
            }
        });
    }
    
    private static void localStreamStartFailure(LocalStartFailureArgs e)
    {
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            e.getLocalStream().getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class);
        // The exception reported is the one from the start attempt.
        UserMedia.raiseGetMediaFailure(getMediaArgs, e.getException());
        UserMedia.raiseGetMediaComplete(getMediaArgs);
    }
    
    private static void localStreamStartSuccess(LocalStartSuccessArgs e)
    {
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            e.getLocalStream().getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class);
        // Success is raised before complete, with the stream taken from the start result.
        UserMedia.raiseGetMediaSuccess(getMediaArgs, e.getLocalStream());
        UserMedia.raiseGetMediaComplete(getMediaArgs);
    }
    
    /**
     * Runs when the stream's initialize reports back; it starts the stream, and the outcome
     * arrives only through the two handlers set here.
     */
    private static void onLocalStreamInitialize(LocalMediaStream localStream) throws Exception
    {
        // getMediaArgs is dereferenced without a null check; a missing value ends in an exception
        // that the initialize wrapper raises as a failure.
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            localStream.getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class);
        
        // Only device numbers and video format are copied; the capture providers were already set
        // on the stream in getMedia.
        final LocalStartArgs localStartArgs = new LocalStartArgs();
        localStartArgs.setAudio(getMediaArgs.getAudio());
        localStartArgs.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        localStartArgs.setVideo(getMediaArgs.getVideo());
        localStartArgs.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        localStartArgs.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        localStartArgs.setVideoHeight(getMediaArgs.getVideoHeight());
        localStartArgs.setVideoWidth(getMediaArgs.getVideoWidth());
        localStartArgs.setOnSuccess(new SingleAction<LocalStartSuccessArgs>() {

            @Override
            public void invoke(LocalStartSuccessArgs callArg) {
                try
                {
                    // An exception from either raise call, including one thrown by the caller's
                    // onSuccess or onComplete handler, is dropped here and ends the remaining
                    // steps.
                    UserMedia.localStreamStartSuccess(callArg);
                }
                catch (Exception ex) {}
            }
            
        });
        localStartArgs.setOnFailure(new SingleAction<LocalStartFailureArgs>() {
            
            @Override
            public void invoke(LocalStartFailureArgs callArg) {
                try
                {
                    // As above: anything thrown while raising failure or complete is dropped, and
                    // onComplete is skipped if the failure step throws.
                    UserMedia.localStreamStartFailure(callArg);
                }
                catch (Exception ex) {}
            }
            
        });
        // Starting is the last step; its result is delivered later through the handlers above.
        localStream.start(localStartArgs);
    }
    
    /**
     * The complete event carries the request settings and dynamic properties but neither the
     * stream nor an exception.
     */
    private static void raiseGetMediaComplete(GetMediaArgs getMediaArgs)
    {
        // if there's no onComplete delegate, do nothing
        if (getMediaArgs.getOnComplete() == null)
            return;
        // create an event
        GetMediaCompleteArgs e = new GetMediaCompleteArgs();
        // copy over values from getMedia
        e.setDynamicProperties(getMediaArgs.getDynamicProperties());
        e.setAudio(getMediaArgs.getAudio());
        e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        e.setVideo(getMediaArgs.getVideo());
        e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        e.setVideoHeight(getMediaArgs.getVideoHeight());
        e.setVideoWidth(getMediaArgs.getVideoWidth());
        // raise complete
        getMediaArgs.getOnComplete().invoke(e);
    }
    
    /**
     * Builds the same copy of the request as the complete event and adds the exception; with no
     * onFailure handler the exception goes unreported by this method.
     */
    static void raiseGetMediaFailure(GetMediaArgs getMediaArgs, Exception exception)
    {
        // if there's no onFailure delegate, do nothing
        if (getMediaArgs.getOnFailure() == null)
            return;
        // create an error event
        GetMediaFailureArgs e = new GetMediaFailureArgs();
        // copy over values from getMedia
        e.setDynamicProperties(getMediaArgs.getDynamicProperties());
        e.setAudio(getMediaArgs.getAudio());
        e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        e.setVideo(getMediaArgs.getVideo());
        e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        e.setVideoHeight(getMediaArgs.getVideoHeight());
        e.setVideoWidth(getMediaArgs.getVideoWidth());
        // set the exception
        e.setException(exception);
        // raise failure
        getMediaArgs.getOnFailure().invoke(e);
    }
    
    /**
     * With no onSuccess handler nothing is built, and the stream is not handed to the caller
     * through this event.
     */
    private static void raiseGetMediaSuccess(GetMediaArgs getMediaArgs, LocalMediaStream localStream)
    {
        // if there's no onSuccess delegate, do nothing
        if (getMediaArgs.getOnSuccess() == null)
            return;
        // Providers are read from the stream, which getMedia loaded from the args, so they reflect
        // any defaults filled in there.
        AudioCaptureProvider audioCaptureProvider = localStream.getAudioCaptureProvider();
        VideoCaptureProvider videoCaptureProvider = localStream.getVideoCaptureProvider();
        // create a success event
        GetMediaSuccessArgs e = new GetMediaSuccessArgs();
        // copy over values from getMedia
        e.setDynamicProperties(getMediaArgs.getDynamicProperties());
        e.setAudio(getMediaArgs.getAudio());
        e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        e.setVideo(getMediaArgs.getVideo());
        e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        e.setVideoHeight(getMediaArgs.getVideoHeight());
        e.setVideoWidth(getMediaArgs.getVideoWidth());
        // set the localStream
        e.setLocalStream(localStream);
        // set the local video control
        e.setLocalVideoControl(videoCaptureProvider == null ? null :
            videoCaptureProvider.getPreviewControl());
        // set the audio and video device labels
        e.setAudioDeviceLabel(audioCaptureProvider == null ? null : audioCaptureProvider.getLabel());
        // The preview control and both labels are null for any media type that has no capture
        // provider on the stream.
        e.setVideoDeviceLabel(videoCaptureProvider == null ? null : videoCaptureProvider.getLabel());
        // raise success
        getMediaArgs.getOnSuccess().invoke(e);
    }
}
