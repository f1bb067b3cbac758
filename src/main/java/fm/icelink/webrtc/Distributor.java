/*
 * Builds local media streams for a duplex distributor around two shared render providers, one for
 * incoming audio and one for incoming video. The constructor creates a single receive stream whose
 * capture providers are null providers and whose render-provider factories return those two shared
 * instances. Each getSendMediaStream call creates a new pair of outgoing capture providers. When
 * audio or video is enabled, it registers them with the matching incoming render provider, then
 * builds a stream that captures from them and renders to null providers. A disconnect handler on
 * each outgoing provider removes it from the incoming provider again.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;

/**
 * Represents a distributor for duplex calls.
 */
public class Distributor {

	/**
	 * Set once in the constructor. It sets the audio flag of both streams and decides whether send
	 * streams register with the incoming audio provider.
	 */
	private boolean _audio;

	/**
	 * Gets a value indicating whether this instance should send and receive audio.
	 */
	public boolean getAudio() {
		return _audio;
	}


	/**
	 * The one incoming audio provider for this distributor, shared by the receive stream and by
	 * every send stream registered with it.
	 */
	private IncomingAudioRenderProvider _receiveAudioRenderProvider;

	/**
	 * Returns the stored instance rather than a new one, so the receive stream's factory yields
	 * the same object however often it is called.
	 */
	private AudioRenderProvider createReceiveAudioRenderProvider() {
		return _receiveAudioRenderProvider;
	}


	private LocalMediaStream _receiveMediaStream;

	/**
	 * Gets the media stream for handling received media.
	 */
	public LocalMediaStream getReceiveMediaStream() {
		return _receiveMediaStream;
	}


	private IncomingVideoRenderProvider _receiveVideoRenderProvider;

	private VideoRenderProvider createReceiveVideoRenderProvider() {
		return _receiveVideoRenderProvider;
	}


	/**
	 * Unlike the receive side, each call returns a new null provider, so send streams share no
	 * render state.
	 */
	private AudioRenderProvider createSendAudioRenderProvider() {
		return new NullAudioRenderProvider();
	}


	private VideoRenderProvider createSendVideoRenderProvider() {
		return new NullVideoRenderProvider();
	}


	private boolean _video;

	/**
	 * Gets a value indicating whether this instance should send and receive video.
	 */
	public boolean getVideo() {
		return _video;
	}


	/**
	 * Initializes a new instance of the {@link Distributor} class.
	 *
	 * @param audio The audio flag.
	 * @param video The video flag.
	 */
	public Distributor(boolean audio, boolean video) throws Exception {
		// These must be assigned before getMedia runs below, because the render-provider factories
		// only return these fields; assigning them first means the factories never return null.
		_receiveAudioRenderProvider = new IncomingAudioRenderProvider();
		_receiveVideoRenderProvider = new IncomingVideoRenderProvider();

		_audio = audio;
		_video = video;

		// The receive stream captures nothing; its render providers collect what peers send.
		GetMediaArgs getMediaArgs = new GetMediaArgs(getAudio(), getVideo());
		getMediaArgs.setAudioCaptureProvider(new NullAudioCaptureProvider());
		getMediaArgs.setVideoCaptureProvider(new NullVideoCaptureProvider());
		final Distributor distributor = this;
		getMediaArgs.setCreateAudioRenderProvider(new fm.EmptyFunction<AudioRenderProvider>() {
			@Override
			public AudioRenderProvider invoke() {
				return distributor.createReceiveAudioRenderProvider();
			}
		});
		getMediaArgs.setCreateVideoRenderProvider(new fm.EmptyFunction<VideoRenderProvider>() {
			@Override
			public VideoRenderProvider invoke() {
				return distributor.createReceiveVideoRenderProvider();
			}
		});
		getMediaArgs.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
			public void invoke(GetMediaFailureArgs e) {
				distributor.getReceiveMediaStreamFailure(e);
			}
		});
		// On failure the callback only logs, and the field keeps whatever getMedia returns.
		_receiveMediaStream = new DistributorMedia().getMedia(getMediaArgs);
	}

	private void getReceiveMediaStreamFailure(GetMediaFailureArgs e) {
		Log.error("Could not get receive media for distributor.");
	}


	/**
	 * Gets the media stream for handling sent media.
	 */
	public LocalMediaStream getSendMediaStream() throws Exception {
		// A new pair is created on every call, so each send stream has its own outgoing providers.
		// Both are passed to GetMediaArgs even when their flag is false; they are only registered
		// when it is true.
		OutgoingAudioCaptureProvider outgoingAudioCaptureProvider = new OutgoingAudioCaptureProvider();
		OutgoingVideoCaptureProvider outgoingVideoCaptureProvider = new OutgoingVideoCaptureProvider();

		if (getAudio())
		{
			// Registration ties this send stream's audio to the incoming provider, and the
			// disconnect handler below undoes it, so registrations last only while the capture
			// provider is connected.
			_receiveAudioRenderProvider.addOutgoingCaptureProvider(outgoingAudioCaptureProvider);
			final Distributor distributor = this;
			outgoingAudioCaptureProvider.addOnDisconnected(new SingleAction<AudioCaptureDisconnectedArgs>() {
				public void invoke(AudioCaptureDisconnectedArgs e) {
					try {
						 distributor.onSendAudioCaptureProviderDisconnected(e);
					}
					catch (Exception ex) { }
				}
			});
		}
		if (getVideo())
		{
			_receiveVideoRenderProvider.addOutgoingCaptureProvider(outgoingVideoCaptureProvider);
			final Distributor distributor = this;
			outgoingVideoCaptureProvider.addOnDisconnected(new SingleAction<VideoCaptureDisconnectedArgs>() {
				public void invoke(VideoCaptureDisconnectedArgs e) {
					try {
						 distributor.onSendVideoCaptureProviderDisconnected(e);
					}
					catch (Exception ex) { }
				}
			});
		}

		// Uses the same flags as the receive stream, so both sides agree on which media kinds
		// exist.
		GetMediaArgs getMediaArgs = new GetMediaArgs(getAudio(), getVideo());
		getMediaArgs.setAudioCaptureProvider(outgoingAudioCaptureProvider);
		final Distributor distributorForAudioRender = this;
		getMediaArgs.setCreateAudioRenderProvider(new fm.EmptyFunction<AudioRenderProvider>() {
			@Override
			public AudioRenderProvider invoke() {
				try {
					return distributorForAudioRender.createSendAudioRenderProvider();
				}
				catch (Exception ex) {
					// If the factory throws, a null render provider is handed to getMedia instead
					// of the exception.
					return null;
				}
			}
		});
		getMediaArgs.setVideoCaptureProvider(outgoingVideoCaptureProvider);
		final Distributor distributorForVideoRender = this;
		getMediaArgs.setCreateVideoRenderProvider(new fm.EmptyFunction<VideoRenderProvider>() {
			@Override
			public VideoRenderProvider invoke() {
				try {
					return distributorForVideoRender.createSendVideoRenderProvider();
				}
				catch (Exception ex) {
					return null;
				}
			}
		});
		final Distributor distributorForFailure = this;
		getMediaArgs.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
			public void invoke(GetMediaFailureArgs e) {
				try {
					 distributorForFailure.getSendMediaStreamFailure(e);
				}
				catch (Exception ex) { }
			}
		});
		DistributorMedia distributorMedia = new DistributorMedia();
		return distributorMedia.getMedia(getMediaArgs);
	}

	private void getSendMediaStreamFailure(GetMediaFailureArgs e) {
		Log.error("Could not get send media for distributor.");
	}

	/**
	 * The cast holds because this handler is only attached to OutgoingAudioCaptureProvider
	 * instances in getSendMediaStream.
	 */
	private void onSendAudioCaptureProviderDisconnected(AudioCaptureDisconnectedArgs e) {
		OutgoingAudioCaptureProvider captureProvider = (OutgoingAudioCaptureProvider)e.getCaptureProvider();
		_receiveAudioRenderProvider.removeOutgoingCaptureProvider(captureProvider);
	}

	/**
	 * Mirrors the audio case for video providers attached in getSendMediaStream.
	 */
	private void onSendVideoCaptureProviderDisconnected(VideoCaptureDisconnectedArgs e) {
		OutgoingVideoCaptureProvider captureProvider = (OutgoingVideoCaptureProvider)e.getCaptureProvider();
		_receiveVideoRenderProvider.removeOutgoingCaptureProvider(captureProvider);
	}
}
