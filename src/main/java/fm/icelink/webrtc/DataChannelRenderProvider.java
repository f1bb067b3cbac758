package fm.icelink.webrtc;

/**
 * Represents a data renderer provider.
 */
abstract class DataChannelRenderProvider extends RenderProvider {

	/**
	 * Initializes a new instance of the DataChannelRenderProvider class.
	 */
	protected DataChannelRenderProvider() {

	}

	private boolean _destroyed;

	/**
	 * Gets a value indicating whether this provider's destroy method has been called.
	 */
	public boolean getDestroyed() {
		return _destroyed;
	}

	private void setDestroyed(boolean value) {
		_destroyed = value;
	}

	private boolean _initialized;

	/**
	 * Gets a value indicating whether this provider's initialize method has been called.
	 */
	public boolean getInitialized() {
		return _initialized;
	}

	private void setInitialized(boolean value) {
		_initialized = value;
	}

	/**
	 * Initializes a data renderer.
	 * @param renderArgs The render arguments.
	 */
	public abstract void initialize(DataChannelRenderInitializeArgs renderArgs);
	void initializeInternal(DataChannelRenderInitializeArgs renderArgs) {
		// The flag is set only after initialize returns. If initialize throws, the next call
		// retries it.
		if (!getInitialized()) {
			initialize(renderArgs);
			setInitialized(true);
		}
	}

	/**
	 * Destroys the render provider.
	 */
	public abstract void destroy();
	void destroyInternal() {
		// The destroyed flag is never reset, so destroy runs at most once, even if called
		// repeatedly.
		if (!getDestroyed()) {
			destroy();
			setDestroyed(true);
		}
	}

	/**
	 * Renders a data sample.
	 * @param buffer The data buffer.
	 */
	public abstract int render(DataChannelBuffer buffer);
}
