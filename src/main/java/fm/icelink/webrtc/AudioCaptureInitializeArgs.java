/*
 * Carries the settings an audio capture provider is initialized with: device number, channel count
 * and clock rate, the local stream, and whether video is included along with that video's device
 * number, frame rate and size. Every value is stored as given by its setter and returned unchanged
 * by its getter.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Represents the audio capture initializing event args.
 */
public class AudioCaptureInitializeArgs {

  private NullableInteger _deviceNumber;
  private int _channels;
  private int _clockRate;
  private LocalMediaStream _localStream;
  /**
   * When false, the video device number, frame rate, height and width are left at their defaults
   * unless set.
   */
  private boolean _video;
  private NullableInteger _videoDeviceNumber;
  private int _videoFrameRate;
  private int _videoHeight;
  private int _videoWidth;

  /**
   * Both device numbers start as empty NullableInteger objects rather than null, so their getters
   * return a non-null value unless a setter passes null.
   */
  public AudioCaptureInitializeArgs() {
    _deviceNumber = new NullableInteger();
    _videoDeviceNumber = new NullableInteger();
  }

  public int getChannels() {
    return _channels;
  }

  public int getClockRate() {
    return _clockRate;
  }

  public NullableInteger getDeviceNumber() {
    return _deviceNumber;
  }

  public LocalMediaStream getLocalStream() {
    return _localStream;
  }

  public boolean getVideo() {
    return _video;
  }

  public NullableInteger getVideoDeviceNumber() {
    return _videoDeviceNumber;
  }

  public int getVideoFrameRate() {
    return _videoFrameRate;
  }

  public int getVideoHeight() {
    return _videoHeight;
  }

  public int getVideoWidth() {
    return _videoWidth;
  }

  public void setChannels(int value) {
    _channels = value;
  }

  public void setClockRate(int value) {
    _clockRate = value;
  }

  public void setDeviceNumber(NullableInteger value) {
    _deviceNumber = value;
  }

  public void setLocalStream(LocalMediaStream value) {
    _localStream = value;
  }

  public void setVideo(boolean value) {
    _video = value;
  }

  public void setVideoDeviceNumber(NullableInteger value) {
    _videoDeviceNumber = value;
  }

  public void setVideoFrameRate(int value) {
    _videoFrameRate = value;
  }

  public void setVideoHeight(int value) {
    _videoHeight = value;
  }

  public void setVideoWidth(int value) {
    _videoWidth = value;
  }
}
