package fm.icelink.webrtc;

import fm.ManagedThread;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;

public abstract class Codec
{
	/**
	 * destroyInternal waits until both __encoding and __decoding are false. Volatile, since they
	 * are set on the encoding and decoding threads and read on the destroying one.
	 */
	volatile boolean __decoding;
	volatile boolean __destroying = false;
	volatile boolean __encoding = false;

	protected Codec()
	{
		__decoding = false;
	}

	/**
	 * Destroy the codec.
	 */
	public abstract void destroy();

	/**
	 * Sets __destroying first, then yields until no encode or decode is in progress. Only then
	 * does it call the concrete destroy.
	 */
	void destroyInternal()
	{
		// give the codec a chance to stop encoding or decoding
		__destroying = true;
		while (__encoding || __decoding)
		{
			// wait one quantum
			try {
				ManagedThread.sleep(0);
			} catch (Exception ex) {
				// ignore and keep waiting
			}
		}

		// this is a wrapper to a concrete implementation
		this.destroy();
	}

	private int _clockRate;

	/**
	 * The clock rate (or sample rate) of the codec. Valid values are non-zero and positive.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}

	private String _encodingName;

	/**
	 * The encoding name of the codec. This is set to null until the codec has been initialized.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}

	private boolean _initialized;

	/**
	 * Whether or not the base codec has been initialized.
	 */
	public boolean getInitialized()
	{
		return _initialized;
	}

	private int _payloadType;

	/**
	 * The payload type of the codec.
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}

	/**
	 * Only the first call does any work and returns true. The codec is marked initialized before
	 * validation, so a call that throws still counts, and later calls return false without setting
	 * the name or clock rate.
	 */
	boolean initializeBase(String encodingName, int clockRate) throws Exception
	{
		if (!this.getInitialized())
		{
			this.setInitialized(true);

			if (StringExtensions.isNullOrEmpty(encodingName))
			{
				throw new Exception("Invalid encoding name.");
			}

			if (clockRate <= 0)
			{
				throw new Exception("Invalid clock rate.");
			}

			this.setEncodingName(encodingName);
			this.setClockRate(clockRate);

			return true;
		}

		return false;
	}

	/**
	 * Processes received RTCP packets.
	 *
	 * @param packets the packets.
	 */
	public abstract void processRTCP(RTCPPacket[] packets);

	private void setClockRate(int value)
	{
		_clockRate = value;
	}

	private void setEncodingName(String value)
	{
		_encodingName = value;
	}

	private void setInitialized(boolean value)
	{
		_initialized = value;
	}

	/**
	 * The payload type of the codec.
	 *
	 * @param value the payload type.
	 */
	public void setPayloadType(int value)
	{
		_payloadType = value;
	}
}
