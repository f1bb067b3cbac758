package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Represents a buffer of audio data.
 */
public class AudioBuffer {

  /**
   * Encoded output is cached per codec key, so each codec encodes a buffer at most once. Entries
   * stay in place when the data, index or length change.
   */
  private HashMap<String, byte[][]> __encodedData = new HashMap<String, byte[][]>();
  private byte[] _data;
  private int _index;
  private int _length;

  /**
   * Creates a new instance of AudioBuffer.
   * @param data The array that contains the audio data to use.
   */
  public AudioBuffer(byte[] data) {
      // Covers the whole array, starting at offset 0.
      this(data, 0, ArrayExtensions.getLength(data));
  }

  /**
   * Creates a new instance of AudioBuffer.
   * @param data The array that contains the audio data to use.
   * @param index The offset to use to access audio data elements.
   * @param length The number of audio data elements in the AudioBuffer.
   */
  public AudioBuffer(byte[] data, int index, int length) {
      setData(data);
      setIndex(index);
      setLength(length);
  }

  byte[][] encode(AudioCodec codec) {

    byte[][] bufferArray = null;
    Holder<byte[][]> holder = new Holder<byte[][]>(bufferArray);
    boolean found = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), holder);
    bufferArray = holder.getValue();
    if ( ! found) {
      bufferArray = codec.encodeInternal(this);
      // A null result is not cached, so a later encode call tries again.
      if (bufferArray != null)
        HashMapExtensions.getItem(__encodedData).put(codec.getKey(), bufferArray);
    }
    return bufferArray;
  }

  public byte[] getData() {
      return _data;
  }

  /**
   * Returns null if this codec has not produced cached output for the buffer.
   */
  byte[][] getEncodedData(String codecKey) {
        byte[][] bufferArray = null;
        Holder<byte[][]> holder = new Holder<byte[][]>(bufferArray);
        HashMapExtensions.tryGetValue(__encodedData, codecKey, holder);
        bufferArray = holder.getValue();
        return bufferArray;
  }

  /**
   * Gets the offset to use to access audio data elements.
   */
  public int getIndex() {
      return _index;
  }

  /**
   * Gets the number of audio data elements in the AudioBuffer.
   */
  public int getLength() {
      return _length;
  }

  public void setData(byte[] value) {
      _data = value;
  }

  public void setIndex(int value) {
      _index = value;
  }

  public void setLength(int value) {
      _length = value;
  }
}
