package fm.icelink.webrtc;

/**
 * Represents a data channel buffer.
 */
public class DataChannelBuffer {

	private String _data;

	/**
	 * Gets the data.
	 * @return The data.
	 */
	public String getData() {
		return _data;
	}

	/**
	 * A long holds any unsigned 32-bit RTP synchronization source, which a Java int cannot.
	 */
	private long _synchronizationSource;

	/**
	 * Gets the synchronization source.
	 * @return The synchronization source.
	 */
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	/**
	 * Sets the data.
	 * @param value The value.
	 */
	public void setData(String value) {
		_data = value;
	}

	/**
	 * Sets the synchronization source.
	 * @param value The value.
	 */
	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}

	/**
	 * Initializes a new instance of the DataChannelBuffer class.
	 * @param data The data.
	 * @param synchronizationSource The synchronization source.
	 */
	public DataChannelBuffer(String data, long synchronizationSource) {
		// Nothing is validated here, so null data is stored as given.
		setData(data);
		setSynchronizationSource(synchronizationSource);
	}
}
