package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.SingleAction;

/**
 * Arguments for getting media.
 */
public class GetMediaArgs extends BaseMediaArgs {

	/**
	 * No default; stays null until set.
	 */
	private AudioCaptureProvider _audioCaptureProvider;

	/**
	 * Gets the audio capture provider.
	 */
	public AudioCaptureProvider getAudioCaptureProvider() {
		return _audioCaptureProvider;
	}


	/**
	 * Holds a factory, not a provider; each invoke may build a new render provider.
	 */
	private EmptyFunction<AudioRenderProvider> _createAudioRenderProvider;

	/**
	 * Gets the function used to construct the audio render provider.
	 */
	public EmptyFunction<AudioRenderProvider> getCreateAudioRenderProvider() {
		return _createAudioRenderProvider;
	}


	private EmptyFunction<VideoRenderProvider> _createVideoRenderProvider;

	/**
	 * Gets the function used to construct the video render provider.
	 */
	public EmptyFunction<VideoRenderProvider> getCreateVideoRenderProvider() {
		return _createVideoRenderProvider;
	}


	/**
	 * Initializes a new instance of {@link GetMediaArgs} with the specified audio and video flags.
	 * @param audio The audio flag, indicating whether audio should be included in the new media.
	 * @param video The video flag, indicating whether video should be included in the new media.
	 */
	public GetMediaArgs(boolean audio, boolean video) {
		// Runs the package-private constructor first so the default video size and frame rate are
		// in place before the flags are set.
		this();
		super.setAudio(audio);
		super.setVideo(video);
	}


	GetMediaArgs() {
		// Defaults are 320x240 at 15 frames per second; callers can override them through the base
		// setters after construction.
		super.setVideoWidth(320);
		super.setVideoHeight(240);
		super.setVideoFrameRate(15);
	}


	/**
	 * Callbacks that are never set stay null, so consumers must check before invoking them.
	 */
	private SingleAction<GetMediaCompleteArgs> _onComplete;

	/**
	 * Occurs when getting media completes.
	 */
	public SingleAction<GetMediaCompleteArgs> getOnComplete() {
		return _onComplete;
	}


	private SingleAction<GetMediaFailureArgs> _onFailure;

	/**
	 * Occurs when getting media fails.
	 */
	public SingleAction<GetMediaFailureArgs> getOnFailure() {
		return _onFailure;
	}


	private SingleAction<GetMediaSuccessArgs> _onSuccess;

	/**
	 * Occurs when getting media succeeds.
	 */
	public SingleAction<GetMediaSuccessArgs> getOnSuccess() {
		return _onSuccess;
	}


	private VideoCaptureProvider _videoCaptureProvider;

	/**
	 * Gets the video capture provider.
	 */
	public VideoCaptureProvider getVideoCaptureProvider() {
		return _videoCaptureProvider;
	}


	/**
	 * Sets the audio capture provider.
	 * @param value The audio capture provider.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value) {
		_audioCaptureProvider = value;
	}


	/**
	 * Sets the function used to construct the audio render provider.
	 *
	 * @param value The audio render provider constructor.
	 */
	public void setCreateAudioRenderProvider(EmptyFunction<AudioRenderProvider> value) {
		_createAudioRenderProvider = value;
	}


	/**
	 * Sets the function used to construct the video render provider.
	 * @param value The video render provider constructor.
	 */
	public void setCreateVideoRenderProvider(EmptyFunction<VideoRenderProvider> value) {
		_createVideoRenderProvider = value;
	}


	/**
	 * Sets the on complete action.
	 * @param value The on complete action.
	 */
	public void setOnComplete(SingleAction<GetMediaCompleteArgs> value) {
		_onComplete = value;
	}


	/**
	 * Sets the on failure action.
	 * @param value The on failure action.
	 */
	public void setOnFailure(SingleAction<GetMediaFailureArgs> value) {
		_onFailure = value;
	}


	/**
	 * Sets the on success action.
	 * @param value The on success action.
	 */
	public void setOnSuccess(SingleAction<GetMediaSuccessArgs> value) {
		_onSuccess = value;
	}


	/**
	 * Sets the video capture provider.
	 * @param value The video capture provider.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value) {
		_videoCaptureProvider = value;
	}
}
