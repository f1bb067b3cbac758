package fm.icelink.webrtc;

import fm.EmptyFunction;

/**
 * Represents a data channel codec registration.
 */
class DataChannelRegistration extends Registration {

	private EmptyFunction<DataChannelCodec> _createCodecCallback;

	/**
	 * Gets the create codec callback.
	 * @return The callback.
	 */
	public EmptyFunction<DataChannelCodec> getCreateCodecCallback() {
		return _createCodecCallback;
	}

	/**
	 * Initializes an empty instance of the DataChannelRegistration class.
	 */
	public DataChannelRegistration() {

	}

	/**
	 * Sets the create codec callback.
	 * @param value The callback.
	 */
	public void setCreateCodecCallback(EmptyFunction<DataChannelCodec> value) {
		_createCodecCallback = value;
	}

	/**
	 * Creates a codec using the registration.
	 * @return The codec.
	 */
	public DataChannelCodec createCodec() throws Exception {
		// The callback must be set before this call. The codec receives this registration's name
		// and clock rate, so its key equals getKey(). The boolean from initialize is ignored.
		DataChannelCodec codec = getCreateCodecCallback().invoke();
		codec.initialize(super.getEncodingName(), super.getClockRate());
		return codec;
	}
	
	/**
	 * Gets the codec key.
	 * @return The codec key.
	 */
	public String getKey() {
		return DataChannelCodec.createKey(super.getEncodingName(), super.getClockRate());
	}
	
	/**
	 * Gets the encoding parameters.
	 * @return The encoding parameters.
	 */
	public String getEncodingParameters() {
		// Data channel registrations never carry encoding parameters.
		return null;
	}

	/**
	 * Gets the registration key.
	 */
	public String toString() {
		return getKey();
	}
}
