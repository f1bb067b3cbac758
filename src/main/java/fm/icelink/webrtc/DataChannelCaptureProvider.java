package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Represents a data capture provider.
 */
abstract class DataChannelCaptureProvider extends CaptureProvider {

	/**
	 * Occurs when a buffer is captured.
	 */
	private DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> _onFrame;
	/**
	 * Handlers are combined into a single delegate, and raiseFrame invokes all of them in one
	 * call.
	 */
	public void addOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value) { _onFrame = (DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>)Delegate.combine(_onFrame, value); }
	public void removeOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value) { _onFrame = (DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>)Delegate.remove(_onFrame, value); }

	/**
	 * Initializes a new instance of the DataChannelCaptureProvider class.
	 */
	protected DataChannelCaptureProvider() {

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

	private boolean _running;

	/**
	 * Gets a value indicating whether this provider's start method has been called.
	 */
	public boolean getRunning() {
		return _running;
	}

	private void setRunning(boolean value) {
		_running = value;
	}

	public abstract String getLabel();

	/**
	 * Initializes a data capture device.
	 * @param captureArgs The capture arguments.
	 */
	public abstract void initialize(DataChannelCaptureInitializeArgs captureArgs);
	void initializeInternal(DataChannelCaptureInitializeArgs captureArgs) {
		// The flag is set only after initialize returns. If initialize throws, the flag stays
		// false and the next call tries again.
		if (!getInitialized()) {
			initialize(captureArgs);
			setInitialized(true);
		}
	}

	/**
	 * Starts the data capture device.
	 */
	public abstract void start();
	void startInternal() {
		// Start runs once per running period. stopInternal clears the flag, so a later
		// startInternal calls start again.
		if (!getRunning()) {
			start();
			setRunning(true);
		}
	}

	/**
	 * Stops the data capture device.
	 */
	public abstract void stop();
	void stopInternal() {
		if (getRunning()) {
			stop();
			setRunning(false);
		}
	}

	/**
	 * Destroys the capture provider.
	 */
	public abstract void destroy();
	void destroyInternal() {
		// The destroyed flag is never reset, so destroy runs at most once. It neither checks nor
		// clears the running flag.
		if (!getDestroyed()) {
			destroy();
			setDestroyed(true);
		}
	}

	/**
	 * Raises the OnFrame event.
	 * @param buffer The data buffer.
	 */
	protected void raiseFrame(DataChannelBuffer buffer) {
		// The field is copied to a local, so a removeOnFrame between the null check and the invoke
		// cannot leave a null delegate.
		DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> onFrame = _onFrame;
		if (onFrame != null) {
			onFrame.invoke(this, buffer);
		}
	}
}
