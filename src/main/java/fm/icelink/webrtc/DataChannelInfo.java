package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.UnhandledExceptionArgs;

/**
 * Represents an RTP text channel description.
 */
public class DataChannelInfo {

	private String _label;

	/**
	 * Gets the channel label.
	 * @return The label.
	 */
	public String getLabel() {
		return _label;
	}

	private long _synchronizationSource;

	/**
	 * Gets the channel synchronization source.
	 * @return The synchronization source.
	 */
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	private String _cname;

	/**
	 * Gets the channel cname.
	 * @return The cname.
	 */
	public String getCname() {
		return _cname;
	}

	/**
	 * Sets the channel label.
	 * @param value The label.
	 */
	public void setLabel(String value) {
		_label = value;
	}

	/**
	 * Sets the channel synchronization source.
	 * @param value The synchronization source.
	 */
	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}

	/**
	 * Sets the channel cname.
	 * @param value The cname.
	 */
	public void setCname(String value) {
		_cname = value;
	}

	/**
	 * Initializes an empty instance of the DataChannelInfo class.
	 */
	DataChannelInfo() throws Exception {
		// The first part is drawn from 0–127 so that the sum cannot overflow into a negative int.
		// The maximum is 127*16777216 + 255*65536 + 255*256 + 255 = 2147483647.
		int intPart1 = LockedRandomizer.next(128);
		int intPart2 = LockedRandomizer.next(256);
		int intPart3 = LockedRandomizer.next(256);
		int intPart4 = LockedRandomizer.next(256);

		int randomInt =
			(intPart1 * (256 * 256 * 256)) +
			(intPart2 * (256 * 256)) +
			(intPart3 * 256) +
			intPart4;

		// The value is never negative, so the int-to-string-to-long round trip yields the same
		// number as randomInt.
		setSynchronizationSource(ParseAssistant.parseLong(IntegerExtensions.toString(randomInt)));
		// The cname is a fresh random 16-character string, so two instances match only by chance.
		setCname(LockedRandomizer.randomString(16));
	}

	/**
	 * Initializes a new instance of the DataChannelInfo class.
	 * @param label The channel label.
	 */
	public DataChannelInfo(String label) throws Exception {
		this();
		setLabel(label);
	}

	/**
	 * Create a DataChannelInfo from a JSON string.
	 * @param json The json string.
	 */
	public static DataChannelInfo fromJson(String json) throws Exception {
		return Serializer.deserializeDataChannelInfo(json);
	}

	/**
	 * Create a DataChannelInfo array from a JSON string.
	 * @param json The json string.
	 */
	public static DataChannelInfo[] fromJsonMultiple(String json) throws Exception {
		return Serializer.deserializeDataChannelInfoArray(json);
	}

	/**
	 * Return the JSON representation of this DataChannelInfo.
	 * @return The JSON.
	 */
	public String toJson() {
		return DataChannelInfo.toJson(this);
	}

	/**
	 * Return a JSON string representation of a DataChannelInfo.
	 * @param dataChannelInfo The DataChannelInfo.
	 * @return The JSON.
	 */
	public static String toJson(DataChannelInfo dataChannelInfo) {
		return Serializer.serializeDataChannelInfo(dataChannelInfo);
	}

	/**
	 * Return a JSON string representation of a DataChannelInfo array.
	 * @param dataChannelInfos The DataChannelInfos.
	 * @return The JSON.
	 */
	public static String toJsonMultiple(DataChannelInfo[] dataChannelInfos) {
		return Serializer.serializeDataChannelInfoArray(dataChannelInfos);
	}

	private SingleAction<DataChannelReceiveArgs> _onReceive;

	/**
	 * Occurs when data is received.
	 */
	public SingleAction<DataChannelReceiveArgs> getOnReceive() {
		return _onReceive;
	}

	/**
	 * Occurs when data is received.
	 */
	public void setOnReceive(SingleAction<DataChannelReceiveArgs> value) {
		_onReceive = value;
	}

	/**
	 * Raises the OnReceive event.
	 * @param link The source link.
	 * @param text The text that was received.
	 */
	void raiseOnReceive(Link link, String text) throws Exception {
		// The handler is read once, so replacing it during the call does not affect this
		// invocation.
		SingleAction<DataChannelReceiveArgs> onReceive = getOnReceive();
		if (onReceive != null) {
			// An exception from the handler, or from building the args (a null link throws here),
			// goes first to OnUnhandledException. If no handler marks it handled, it is thrown
			// asynchronously instead of propagating to the caller.
			try {
				DataChannelReceiveArgs receiveArgs = new DataChannelReceiveArgs();
				receiveArgs.setLink(link);
				receiveArgs.setConference(link.getConference());
				receiveArgs.setChannelInfo(this);
				receiveArgs.setData(text);
				receiveArgs.setDynamicProperties(link.getDynamicProperties());
				onReceive.invoke(receiveArgs);
			}
			catch (Exception ex) {
				if (!raiseUnhandledException(ex)) {
					AsyncException.asyncThrow(ex, "DataChannelInfo -> OnReceive");
				}
			}
		}
	}

	/**
	 * Occurs when an OnReceive handler throws an exception.
	 */
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value);
	}

	/**
	 * Occurs when an OnReceive handler throws an exception.
	 */
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value);
	}

	private boolean raiseUnhandledException(Exception ex) throws Exception {
		// The result is false when no handler is registered.
		boolean result = false;
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null) {
			UnhandledExceptionArgs exceptionArgs = new UnhandledExceptionArgs();
			exceptionArgs.setException(ex);
			try {
				onUnhandledException.invoke(exceptionArgs);
			}
			catch (Exception onUnhandledExHandlerEx) {
				// A throwing handler is rethrown asynchronously. Whatever Handled value was set
				// before the throw still decides the result.
				AsyncException.asyncThrow(
					onUnhandledExHandlerEx,
					"DataChannelInfo -> OnUnhandledException");
			}
			result = exceptionArgs.getHandled();
		}
		return result;
	}
}
