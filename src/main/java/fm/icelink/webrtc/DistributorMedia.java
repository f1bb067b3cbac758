package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Builds the distributor's local media streams. It works like UserMedia.getMedia, but uses the
 * providers and render factories in the args as given and returns the stream it started.
 */
public class DistributorMedia
{
    public DistributorMedia()
    {
    }

    /**
     * Creates, initializes and starts a local media stream. A failed start is reported through the
     * args' onFailure callback, and the (stopped) stream is still returned.
     * @param getMediaArgs A set of getMedia args.
     * @return The local media stream.
     */
    public LocalMediaStream getMedia(final GetMediaArgs getMediaArgs) throws Exception
    {
        if (getMediaArgs == null)
            throw new Exception("getMediaArgs cannot be null.");

        // create local stream
        LocalMediaStream localStream = new LocalMediaStream();
        localStream.setAudioCaptureProvider(getMediaArgs.getAudioCaptureProvider());
        localStream.setVideoCaptureProvider(getMediaArgs.getVideoCaptureProvider());
        localStream.setCreateAudioRenderProvider(getMediaArgs.getCreateAudioRenderProvider());
        localStream.setCreateVideoRenderProvider(getMediaArgs.getCreateVideoRenderProvider());
        localStream.initialize();

        // start it with the requested capture settings
        LocalStartArgs localStartArgs = new LocalStartArgs();
        localStartArgs.setAudio(getMediaArgs.getAudio());
        localStartArgs.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        localStartArgs.setVideo(getMediaArgs.getVideo());
        localStartArgs.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        localStartArgs.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        localStartArgs.setVideoHeight(getMediaArgs.getVideoHeight());
        localStartArgs.setVideoWidth(getMediaArgs.getVideoWidth());
        localStartArgs.setOnFailure(new SingleAction<LocalStartFailureArgs>() {
            public void invoke(LocalStartFailureArgs e) {
                // Handler exceptions are dropped so they do not escape into the stream's start.
                try
                {
                    DistributorMedia.raiseGetMediaFailure(getMediaArgs, e.getException());
                }
                catch (Exception ex) {}
            }
        });
        localStream.start(localStartArgs);
        return localStream;
    }

    private static void raiseGetMediaFailure(GetMediaArgs getMediaArgs, Exception exception)
    {
        // if there's no onFailure delegate, do nothing
        if (getMediaArgs.getOnFailure() == null)
            return;
        // copy over values from getMedia, as UserMedia does
        GetMediaFailureArgs e = new GetMediaFailureArgs();
        e.setDynamicProperties(getMediaArgs.getDynamicProperties());
        e.setAudio(getMediaArgs.getAudio());
        e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        e.setVideo(getMediaArgs.getVideo());
        e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        e.setVideoHeight(getMediaArgs.getVideoHeight());
        e.setVideoWidth(getMediaArgs.getVideoWidth());
        e.setException(exception);
        getMediaArgs.getOnFailure().invoke(e);
    }
}
