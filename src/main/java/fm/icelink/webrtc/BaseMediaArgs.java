package fm.icelink.webrtc;

import fm.Dynamic;
import fm.NullableInteger;

/**
 * Media capture settings. Device numbers start as NullableIntegers holding null. Frame rate, width
 * and height start at 0.
 */
public class BaseMediaArgs extends Dynamic
{
	private boolean _audio;

	/**
	 * Whether to enable or disable the handling of audio.
	 */ 
	public boolean getAudio()
	{
		return _audio;
	}

	private NullableInteger _audioDeviceNumber = new NullableInteger();

	public NullableInteger getAudioDeviceNumber()
	{
		return _audioDeviceNumber;
	}

	private boolean _video;

	/**
	 * Whether to enable or disable the handling of video.
	 */ 
	public boolean getVideo()
	{
		return _video;
	}

	private NullableInteger _videoDeviceNumber = new NullableInteger();

	public NullableInteger getVideoDeviceNumber()
	{
		return _videoDeviceNumber;
	}

	private int _videoFrameRate;

	public int getVideoFrameRate()
	{
		return _videoFrameRate;
	}

	private int _videoHeight;

	public int getVideoHeight()
	{
		return _videoHeight;
	}

	private int _videoWidth;

	public int getVideoWidth()
	{
		return _videoWidth;
	}

	public BaseMediaArgs()
	{
		// These replace the field initializers with explicitly null-valued holders.
		this.setAudioDeviceNumber(new NullableInteger(null));
		this.setVideoDeviceNumber(new NullableInteger(null));
	}

	/**
	 * Whether to enable or disable the handling of audio.
	 */ 
	public void setAudio(boolean value)
	{
		_audio = value;
	}

	public void setAudioDeviceNumber(NullableInteger value)
	{
		_audioDeviceNumber = value;
	}

	/**
	 * Whether to enable or disable the handling of video.
	 */ 
	public void setVideo(boolean value)
	{
		_video = value;
	}

	public void setVideoDeviceNumber(NullableInteger value)
	{
		_videoDeviceNumber = value;
	}

	public void setVideoFrameRate(int value)
	{
		_videoFrameRate = value;
	}

	public void setVideoHeight(int value)
	{
		_videoHeight = value;
	}

	public void setVideoWidth(int value)
	{
		_videoWidth = value;
	}
}
