package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.EmptyFunction;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Representation of a local audio and/or video stream.
 */
public class LocalMediaStream extends MediaStream
{

	/**
	 * Initializes the local media stream.
	 */
	public void initialize()
	{
		initialize(null);
	}

	/**
	 * start and stop throw until this is set. Nothing here ever resets it.
	 */
	private boolean _initialized = false;

	/**
	 * Initializes the local media stream.
	 * @param callback An action that is called once the stream is initialized.
	 */
	public void initialize(final SingleAction<LocalMediaStream> callback)
	{

		// Initialization only sets the flag. The callback runs synchronously before this method
		// returns.
		_initialized = true;

		if (callback != null)
		{
			callback.invoke(this);
		}

	}

	/**
	 * Occurs when the audio capture device number changes.
	 */
	public void addOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onAudioDeviceNumberChanged = (SingleAction) Delegate.combine(_onAudioDeviceNumberChanged, value);
	}
	private SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;

	/**
	 * Occurs when the video capture device number changes.
	 */
	public void addOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onVideoDeviceNumberChanged = (SingleAction) Delegate.combine(_onVideoDeviceNumberChanged, value);
	}
	private SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;

	/**
	 * Forwards the provider's device change to this stream's own handlers. Handler exceptions are
	 * discarded so they do not propagate into the provider. One instance each, so that detaching
	 * removes what attaching added.
	 */
	private final SingleAction<AudioDeviceNumberChangedArgs> _onAudioCaptureDeviceNumberChanged = new SingleAction<AudioDeviceNumberChangedArgs>() { public void invoke(final AudioDeviceNumberChangedArgs e)
			{
				try
				{
					raiseOnAudioDeviceNumberChanged(e);
				}
				catch (Exception ex)
				{

				}
			} };

	private final SingleAction<VideoDeviceNumberChangedArgs> _onVideoCaptureDeviceNumberChanged = new SingleAction<VideoDeviceNumberChangedArgs>() { public void invoke(final VideoDeviceNumberChangedArgs e)
			{
				try
				{
					raiseOnVideoDeviceNumberChanged(e);
				}
				catch (Exception ex)
				{

				}
			} };

	private void attachAudioEvents(AudioCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			captureProvider.addOnDeviceNumberChanged(_onAudioCaptureDeviceNumberChanged);
		}
	}

	private void attachVideoEvents(VideoCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			captureProvider.addOnDeviceNumberChanged(_onVideoCaptureDeviceNumberChanged);
		}
	}

	private void detachAudioEvents(AudioCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			captureProvider.removeOnDeviceNumberChanged(_onAudioCaptureDeviceNumberChanged);
		}
	}

	private void detachVideoEvents(VideoCaptureProvider captureProvider)
	{
		if (captureProvider != null)
		{
			captureProvider.removeOnDeviceNumberChanged(_onVideoCaptureDeviceNumberChanged);
		}
	}

	/**
	 * Gets the device capture provider for this stream's audio.
	 */
	public AudioCaptureProvider getAudioCaptureProvider()
	{
		return __audioCaptureProvider;
	}

	/**
	 * Gets the capture providers current audio device name list.
	 * @return An array of the capture providers current audio device names.
	 */
	public String[] getAudioDeviceNames()
	{
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// With no provider this returns an empty array rather than null.
		if (audioCaptureProvider == null)
		{
			return new String[] {};
		}
		return audioCaptureProvider.getDeviceNames();
	}

	/**
	 * Gets the capture providers current audio device number.
	 * @return Integer representing the current capture providers current audio device number.
	 */
	public int getAudioDeviceNumber()
	{
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider == null)
		{
			// With no provider this returns 0, which cannot be told apart from device 0.
			return 0;
		}
		return audioCaptureProvider.getDeviceNumber();
	}

	/**
	 * A function that creates an audio render provider.
	 */
	public EmptyFunction<AudioRenderProvider> getCreateAudioRenderProvider()
	{
		return _createAudioRenderProvider;
	}

	/**
	 * A function that creates a video render provider.
	 */
	public EmptyFunction<VideoRenderProvider> getCreateVideoRenderProvider()
	{
		return _createVideoRenderProvider;
	}

	/**
	 * Gets the number of the user-facing video device.
	 * @return Integer containing the front device number.
	 */
	public int getFrontVideoDeviceNumber()
	{
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null)
		{
			// Returns 0 when no video provider is set.
			return 0;
		}
		return videoCaptureProvider.getFrontDeviceNumber();
	}

	/**
	 * Gets the number of the world-facing video device.
	 * @return Integer containing the rear device number.
	 */
	public int getRearVideoDeviceNumber()
	{
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null)
		{
			return 0;
		}
		return videoCaptureProvider.getRearDeviceNumber();
	}

	/**
	 * Gets the device capture provider for this stream's video.
	 */
	public VideoCaptureProvider getVideoCaptureProvider()
	{
		return __videoCaptureProvider;
	}

	/**
	 * Gets the capture providers current video device name list.
	 * @return An array of the capture providers current video device names.
	 */
	public String[] getVideoDeviceNames()
	{
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null)
		{
			return new String[] {};
		}
		return videoCaptureProvider.getDeviceNames();
	}

	/**
	 * Gets the capture providers current video device number.
	 * @return Integer representing the current capture providers current video device number.
	 */
	public int getVideoDeviceNumber()
	{
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null)
		{
			return 0;
		}
		return videoCaptureProvider.getDeviceNumber();
	}

	/**
	 * The device capture provider for this stream's audio.
	 */
	private AudioCaptureProvider __audioCaptureProvider;

	/**
	 * The device capture provider for this stream's video.
	 */
	private VideoCaptureProvider __videoCaptureProvider;

	private void onVideoBusy(VideoBusyArgs e) throws Exception
	{
		// Busy is reported like any other video start failure: the stream is stopped and the
		// failure callback receives the start args.
		startVideoFailure(new Exception("All video devices are busy."));
	}

	private void onVideoReady(VideoReadyArgs e)
	{
		startVideoSuccess();
	}

	/**
	 * A function that creates an audio render provider.
	 */
	private EmptyFunction<AudioRenderProvider> _createAudioRenderProvider;

	/**
	 * A function that creates a video render provider.
	 */
	private EmptyFunction<VideoRenderProvider> _createVideoRenderProvider;

	private void raiseOnAudioDeviceNumberChanged(
		AudioDeviceNumberChangedArgs e)
	{
		// Reads the handler into a local first, so a remove between the null check and the invoke
		// cannot leave a null to call.
		SingleAction<AudioDeviceNumberChangedArgs> onAudioDeviceNumberChanged = _onAudioDeviceNumberChanged;
		if (onAudioDeviceNumberChanged != null)
		{
			onAudioDeviceNumberChanged.invoke(e);
		}
	}

	private void raiseOnVideoDeviceNumberChanged(
		VideoDeviceNumberChangedArgs e)
	{
		// Reads the handler into a local first, for the same reason as the audio handler.
		SingleAction<VideoDeviceNumberChangedArgs> onVideoDeviceNumberChanged = _onVideoDeviceNumberChanged;
		if (onVideoDeviceNumberChanged != null)
		{
			onVideoDeviceNumberChanged.invoke(e);
		}
	}

	private void raiseStartFailure(Exception exception)
	{
		// Failure is reported only to the onFailure callback given in the start args. Without one,
		// the failure is silent.
		SingleAction<LocalStartFailureArgs> onFailure = _startArgs.getOnFailure();
		if (onFailure != null)
		{
			LocalStartFailureArgs failureArgs = new LocalStartFailureArgs();
			failureArgs.setAudio(_startArgs.getAudio());
			failureArgs.setAudioDeviceNumber(_startArgs.getAudioDeviceNumber());
			failureArgs.setVideo(_startArgs.getVideo());
			failureArgs.setVideoDeviceNumber(_startArgs.getVideoDeviceNumber());
			failureArgs.setVideoWidth(_startArgs.getVideoWidth());
			failureArgs.setVideoHeight(_startArgs.getVideoHeight());
			failureArgs.setVideoFrameRate(_startArgs.getVideoFrameRate());
			failureArgs.setLocalStream(this);
			failureArgs.setException(exception);
			onFailure.invoke(failureArgs);
		}
	}

	private void raiseStartSuccess()
	{
		SingleAction<LocalStartSuccessArgs> onSuccess = _startArgs.getOnSuccess();
		if (onSuccess != null)
		{
			LocalStartSuccessArgs successArgs = new LocalStartSuccessArgs();
			successArgs.setAudio(_startArgs.getAudio());
			successArgs.setAudioDeviceNumber(_startArgs.getAudioDeviceNumber());
			successArgs.setVideo(_startArgs.getVideo());
			successArgs.setVideoDeviceNumber(_startArgs.getVideoDeviceNumber());
			successArgs.setVideoWidth(_startArgs.getVideoWidth());
			successArgs.setVideoHeight(_startArgs.getVideoHeight());
			successArgs.setVideoFrameRate(_startArgs.getVideoFrameRate());
			successArgs.setLocalStream(this);
			onSuccess.invoke(successArgs);
		}
	}

	/**
	 * Occurs when the audio capture device number changes.
	 */
	public void removeOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onAudioDeviceNumberChanged = (SingleAction) Delegate.remove(_onAudioDeviceNumberChanged, value);
	}

	/**
	 * Occurs when the video capture device number changes.
	 */
	public void removeOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onVideoDeviceNumberChanged = (SingleAction) Delegate.remove(_onVideoDeviceNumberChanged, value);
	}

	/**
	 * Sets the device capture provider for this stream's audio.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value)
	{
		// Detaches from the old provider before replacing it, then attaches to the new one. Null
		// is accepted on either side and skips that step.
		detachAudioEvents(__audioCaptureProvider);
		__audioCaptureProvider = value;
		attachAudioEvents(__audioCaptureProvider);
	}

	/**
	 * Changes the capture providers current audio device number.
	 * @param audioDeviceNumber Integer representing the new audio device number to change to.
	 */
	public void setAudioDeviceNumber(int audioDeviceNumber)
	{
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// Switches only when a provider exists and the number differs, so repeating the current
		// number causes no device switch.
		if (audioCaptureProvider != null && audioCaptureProvider.getDeviceNumber() != audioDeviceNumber)
		{
			audioCaptureProvider.switchToDeviceNumber(audioDeviceNumber);
		}
	}

	/**
	 * A function that creates an audio render provider.
	 */
	public void setCreateAudioRenderProvider(EmptyFunction<AudioRenderProvider> value)
	{
		_createAudioRenderProvider = value;
	}

	/**
	 * A function that creates a video render provider.
	 */
	public void setCreateVideoRenderProvider(EmptyFunction<VideoRenderProvider> value)
	{
		_createVideoRenderProvider = value;
	}

	/**
	 * Sets the device capture provider for this stream's video.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value)
	{
		// Detaches from the old provider before replacing it, then attaches to the new one, as for
		// audio.
		detachVideoEvents(__videoCaptureProvider);
		__videoCaptureProvider = value;
		attachVideoEvents(__videoCaptureProvider);
	}

	/**
	 * Changes the capture providers current video device number.
	 * @param videoDeviceNumber Integer representing the new video device number to change to.
	 */
	public void setVideoDeviceNumber(int videoDeviceNumber)
	{
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// Switches only when a provider exists and the number differs from the current one.
		if (videoCaptureProvider != null && videoCaptureProvider.getDeviceNumber() != videoDeviceNumber)
		{
			videoCaptureProvider.switchToDeviceNumber(videoDeviceNumber);
		}
	}

	/**
	 * Start streaming audio and/or video from a local device.
	 * @param args The arguments for the LocalMediaStream::Start method.
	 */
	public void start(LocalStartArgs args) throws Exception
	{

		if (!_initialized)
		{
			throw new Exception("Local media stream must be initialized using Initialize before calling Start.");
		}

		// The args are kept for the whole start sequence, because the success and failure
		// callbacks read them after asynchronous video events. A null args throws at the next
		// line.
		_startArgs = args;
		if (_startArgs.getAudio())
		{
			startAudio();
		}
		else if (_startArgs.getVideo())
		{
			startVideo();
		}
		else
		{
			raiseStartSuccess();
		}
	}

	private void startAudio() throws Exception
	{
		try
		{
			AudioCaptureInitializeArgs captureArgs = new AudioCaptureInitializeArgs();
			captureArgs.setLocalStream(this);
			captureArgs.setVideo(_startArgs.getVideo());
			captureArgs.setVideoDeviceNumber(_startArgs.getVideoDeviceNumber());
			captureArgs.setVideoWidth(_startArgs.getVideoWidth());
			captureArgs.setVideoHeight(_startArgs.getVideoHeight());
			captureArgs.setVideoFrameRate(_startArgs.getVideoFrameRate());
			captureArgs.setDeviceNumber(_startArgs.getAudioDeviceNumber());
			// Audio capture always uses clock rate 8000 and one channel, whatever the start args
			// say.
			captureArgs.setClockRate(8000);
			captureArgs.setChannels(1);
			getAudioCaptureProvider().initializeInternal(captureArgs);
			getAudioCaptureProvider().startInternal();
			super.addAudioTrack(new MediaStreamTrack(getAudioCaptureProvider(), true));
		}
		catch (Exception exception)
		{
			startAudioFailure(exception);
			return;
		}
		// Outside the try, so an exception from a success or video callback is not taken for an
		// audio failure.
		startAudioSuccess();
	}

	private void startAudioFailure(final Exception ex) throws Exception
	{
		try
		{
			// Stops the whole stream, including any tracks already added, before reporting. Errors
			// from stop are ignored so the failure callback is still raised.
			this.stop();
		}
		catch (Exception ignored)
		{
		}
		// The message includes the cause's text, and the cause is also kept as the inner
		// exception.
		raiseStartFailure(new Exception(StringExtensions.format("Could not access audio device. {0}", ex)
		, ex));
	}

	private void startAudioSuccess() throws Exception
	{
		// Audio always starts before video. Video is only tried after audio has started, so an
		// audio failure ends the start without touching the video device.
		if (_startArgs.getVideo())
		{
			startVideo();
		}
		else
		{
			raiseStartSuccess();
		}
	}

	private void startVideo() throws Exception
	{
		try
		{
			VideoCaptureInitializeArgs captureArgs = new VideoCaptureInitializeArgs();
			captureArgs.setLocalStream(this);
			captureArgs.setAudio(_startArgs.getAudio());
			captureArgs.setAudioDeviceNumber(_startArgs.getAudioDeviceNumber());
			captureArgs.setDeviceNumber(_startArgs.getVideoDeviceNumber());
			captureArgs.setWidth(_startArgs.getVideoWidth());
			captureArgs.setHeight(_startArgs.getVideoHeight());
			captureArgs.setFrameRate(_startArgs.getVideoFrameRate());
			// Video capture always uses clock rate 90000.
			captureArgs.setClockRate(90000);
			getVideoCaptureProvider().initializeInternal(captureArgs);
			super.addVideoTrack(new MediaStreamTrack(getVideoCaptureProvider(), true));
			final LocalMediaStream stream = this;
			// Exceptions thrown while handling ready or busy are discarded, so they never reach
			// the capture provider that raised the event.
			getVideoCaptureProvider().addOnReady(new SingleAction<VideoReadyArgs>() { public void invoke(final VideoReadyArgs e)
			{
				try
				{
					stream.onVideoReady(e);
				}
				catch (Exception ex)
				{

				}
			} });
			getVideoCaptureProvider().addOnBusy(new SingleAction<VideoBusyArgs>() { public void invoke(final VideoBusyArgs e)
			{
				try
				{
					stream.onVideoBusy(e);
				}
				catch (Exception ex)
				{

				}
			} });
			// Starting capture does not report success here. Success arrives through the ready
			// handler and failure through the busy handler, so the start callbacks fire later from
			// the provider's events.
			getVideoCaptureProvider().startInternal();
		}
		catch (Exception exception)
		{
			startVideoFailure(exception);
		}
	}

	private void startVideoFailure(final Exception ex) throws Exception
	{
		try
		{
			this.stop();
		}
		catch (Exception ignored)
		{
		}
		raiseStartFailure(new Exception(StringExtensions.format("Could not access video device. {0}", ex)
		, ex));
	}

	private void startVideoSuccess()
	{
		raiseStartSuccess();
	}

	private LocalStartArgs _startArgs;

	/**
	 * Stop streaming audio and/or video from a local device.
	 */
	public void stop() throws Exception
	{

		if (!_initialized)
		{
			throw new Exception("Local media stream must be initialized using Initialize before calling Stop.");
		}

		// The base class ends the stream. This is also the cleanup step used after a failed start.
		super.end();
	}

	/**
	 * Switch to using the front user-facing video capture device.
	 */
	public void useFrontVideoDevice()
	{
		setVideoDeviceNumber(getFrontVideoDeviceNumber());
	}

	/**
	 * Switch to using the next audio capture device.
	 */
	public void useNextAudioDevice()
	{
		int length = ArrayExtensions.getLength(this.getAudioDeviceNames());
		// The device number wraps to 0 past the end of the list. For example, with 3 devices and
		// current number 2, the next number is 3, which is at least 3, so it becomes 0. With no
		// provider the length is 0 and the number becomes 0, but setAudioDeviceNumber then does
		// nothing.
		int nextDeviceNumber = getAudioDeviceNumber() + 1;
		if (nextDeviceNumber >= length)
		{
			nextDeviceNumber = 0;
		}
		setAudioDeviceNumber(nextDeviceNumber);
	}

	/**
	 * Switch to using the next video capture device.
	 */
	public void useNextVideoDevice()
	{
		int length = ArrayExtensions.getLength(this.getVideoDeviceNames());
		// Wraps the same way as useNextAudioDevice. For example, with 2 devices and current number
		// 1, the next number becomes 0.
		int nextDeviceNumber = getVideoDeviceNumber() + 1;
		if (nextDeviceNumber >= length)
		{
			nextDeviceNumber = 0;
		}
		setVideoDeviceNumber(nextDeviceNumber);
	}

	/**
	 * Switch to using the world-facing video capture device.
	 */
	public void useRearVideoDevice()
	{
		setVideoDeviceNumber(getRearVideoDeviceNumber());
	}

}
