package fm.icelink.webrtc;

import fm.EmptyFunction;

/**
 * Provides the default audio and video capture and render providers.
 * <p>
 * Use the ProviderFactory to create and configure your own audio and video
 * capture and render providers in advance of creating your media streams.
 */
public class ProviderFactory
{
	/**
	 * Package-private fallbacks that go straight to DefaultProviders. They serve both as the body
	 * of the lazily installed delegate and as the retry when a delegate yields null.
	 */
	static AudioCaptureProvider defaultCreateAudioCaptureProvider()
	{
		return DefaultProviders.getAudioCaptureProvider();
	}

	static AudioRenderProvider defaultCreateAudioRenderProvider()
	{
		return DefaultProviders.getAudioRenderProvider();
	}

	static VideoCaptureProvider defaultCreateVideoCaptureProvider()
	{
		return DefaultProviders.getVideoCaptureProvider();
	}

	static VideoRenderProvider defaultCreateVideoRenderProvider()
	{
		return DefaultProviders.getVideoRenderProvider();
	}

	/** 
	 * Obtain the default audio capture provider.
	 * 
	 * @return The default audio capture provider.
	*/
	public static AudioCaptureProvider getAudioCaptureProvider()
	{
		// If no delegate has been set, one is installed that wraps the default and turns any
		// exception into null. It stays set, so later calls reuse it until a caller replaces it.
		if (ProviderFactory.getCreateAudioCaptureProvider() == null)
		{
			ProviderFactory.setCreateAudioCaptureProvider(new EmptyFunction<AudioCaptureProvider>() {
				public AudioCaptureProvider invoke()
				{
					try
					{
						return ProviderFactory.defaultCreateAudioCaptureProvider();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			});
		}
		// A delegate may return null. In that case the default is tried again, this time without a
		// catch, so an exception from the default reaches the caller.
		AudioCaptureProvider provider = ProviderFactory.getCreateAudioCaptureProvider().invoke();
		if (provider == null)
		{
			provider = ProviderFactory.defaultCreateAudioCaptureProvider();
		}
		return provider;
	}

	/** 
	 * Obtain the default audio render provider.
	 * 
	 * @return The default audio render provider.
	*/
	public static AudioRenderProvider getAudioRenderProvider()
	{
		if (ProviderFactory.getCreateAudioRenderProvider() == null)
		{
			ProviderFactory.setCreateAudioRenderProvider(new EmptyFunction<AudioRenderProvider>() {
				public AudioRenderProvider invoke()
				{
					try
					{
						return ProviderFactory.defaultCreateAudioRenderProvider();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			});
		}
		AudioRenderProvider provider = ProviderFactory.getCreateAudioRenderProvider().invoke();
		if (provider == null)
		{
			provider = ProviderFactory.defaultCreateAudioRenderProvider();
		}
		return provider;
	}

	/** 
	 * A delegate to call when a local audio capture provider is creating.
	*/
	private static EmptyFunction<AudioCaptureProvider> _createAudioCaptureProvider;
	/**
	 * Setting this to null makes the next getAudioCaptureProvider call reinstall the
	 * default-wrapping delegate.
	 */
	public static EmptyFunction<AudioCaptureProvider> getCreateAudioCaptureProvider()
	{
		return _createAudioCaptureProvider;
	}
	public static void setCreateAudioCaptureProvider(EmptyFunction<AudioCaptureProvider> value)
	{
		ProviderFactory._createAudioCaptureProvider = value;
	}
	/** 
	 * A delegate to call when a local audio render provider is creating.
	*/
	private static EmptyFunction<AudioRenderProvider> _createAudioRenderProvider;
	public static EmptyFunction<AudioRenderProvider> getCreateAudioRenderProvider()
	{
		return _createAudioRenderProvider;
	}
	public static void setCreateAudioRenderProvider(EmptyFunction<AudioRenderProvider> value)
	{
		ProviderFactory._createAudioRenderProvider = value;
	}
	/** 
	 * A delegate to call when a local video capture provider is creating.
	*/
	private static EmptyFunction<VideoCaptureProvider> _createVideoCaptureProvider;
	public static EmptyFunction<VideoCaptureProvider> getCreateVideoCaptureProvider()
	{
		return _createVideoCaptureProvider;
	}
	public static void setCreateVideoCaptureProvider(EmptyFunction<VideoCaptureProvider> value)
	{
		ProviderFactory._createVideoCaptureProvider = value;
	}
	/** 
	 * A delegate to call when a local video render provider is creating.
	*/
	private static EmptyFunction<VideoRenderProvider> _createVideoRenderProvider;
	public static EmptyFunction<VideoRenderProvider> getCreateVideoRenderProvider()
	{
		return _createVideoRenderProvider;
	}
	public static void setCreateVideoRenderProvider(EmptyFunction<VideoRenderProvider> value)
	{
		ProviderFactory._createVideoRenderProvider = value;
	}

	/** 
	 * Obtain the default video capture provider.
	 * 
	 * @return The default video capture provider.
	*/
	public static VideoCaptureProvider getVideoCaptureProvider()
	{
		// Same lazy-install and null-fallback sequence as getAudioCaptureProvider, for video
		// capture.
		if (ProviderFactory.getCreateVideoCaptureProvider() == null)
		{
			ProviderFactory.setCreateVideoCaptureProvider(new EmptyFunction<VideoCaptureProvider>() {
				public VideoCaptureProvider invoke()
				{
					try
					{
						return ProviderFactory.defaultCreateVideoCaptureProvider();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			});
		}
		VideoCaptureProvider provider = ProviderFactory.getCreateVideoCaptureProvider().invoke();
		if (provider == null)
		{
			provider = ProviderFactory.defaultCreateVideoCaptureProvider();
		}
		return provider;
	}

	/** 
	 * Obtain the default video render provider.
	 * 
	 * @return The default video render provider.
	*/
	public static VideoRenderProvider getVideoRenderProvider()
	{
		// Same lazy-install and null-fallback sequence as getAudioCaptureProvider, for video
		// render.
		if (ProviderFactory.getCreateVideoRenderProvider() == null)
		{
			ProviderFactory.setCreateVideoRenderProvider(new EmptyFunction<VideoRenderProvider>() {
				public VideoRenderProvider invoke()
				{
					try
					{
						return ProviderFactory.defaultCreateVideoRenderProvider();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			});
		}
		VideoRenderProvider provider = ProviderFactory.getCreateVideoRenderProvider().invoke();
		if (provider == null)
		{
			provider = ProviderFactory.defaultCreateVideoRenderProvider();
		}
		return provider;
	}
}
