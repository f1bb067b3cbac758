/*
 * Turns a GetMediaArgs into a running LocalMediaStream in three fixed steps. First the stream is
 * created and given the args' capture providers and render-provider factories. Then it is
 * initialized. Finally it is started with a LocalStartArgs copied field by field from the args:
 * the audio flag and device, and the video flag, device, frame rate and size. The stream is
 * returned as soon as start returns, so a start failure reaches the caller only through the args'
 * failure callback.
 */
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
        // A null args is refused before any stream is created. The refusal is a plain Exception
        // thrown to the caller, not a call to the failure callback.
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
        // The handler closes over getMediaArgs, so the failure is raised on the same args the
        // caller passed in, carrying the exception that start reported.
        localStartArgs.setOnFailure(new SingleAction<LocalStartFailureArgs>() {
            public void invoke(LocalStartFailureArgs e) {
                // Handler exceptions are dropped so they do not escape into the stream's start.
                try
                {
                    UserMedia.raiseGetMediaFailure(getMediaArgs, e.getException());
                }
                catch (Exception ex) {}
            }
        });
        localStream.start(localStartArgs);
        return localStream;
    }
}
