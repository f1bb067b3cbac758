package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

/**
 * Base class for all audio codecs.
 */
public abstract class AudioCodec extends Codec {

    /* Properties */

    private int _channels;
    private int _bytesPerSample;
    private int _packetTime;
    private static int _millisecondsPerSecond = 1000;
    private int _packetSize;

    /**
     * Creates the key.
     *
     * @param encodingName The encoding name.
     * @param clockRate The clock rate.
     * @param channels The channels.
     * @return The key.
     */
    public static String createKey(String encodingName, int clockRate, int channels) {
        // The encoding name is upper-cased, so "opus", 48000, 2 and "OPUS", 48000, 2 both give
        // "OPUS:48000:2".
        return StringExtensions.format("{0}:{1}:{2}",
                StringExtensions.toUpper(encodingName),
                IntegerExtensions.toString(clockRate),
                IntegerExtensions.toString(channels));
    }

    /**
     * Gets the bytes per sample.
     *
     * @return The bytes per sample.
     */
    public int getBytesPerSample() {
        return this._bytesPerSample;
    }

    private void setBytesPerSample(int value) {
        this._bytesPerSample = value;
    }

    /**
     * Gets the channels.
     *
     * @return The channels.
     */
    public int getChannels() {
        return this._channels;
    }

    private void setChannels(int value) {
        this._channels = value;
    }

    /**
     * Gets the key.
     *
     * @return The key.
     */
    public String getKey() {
        return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
    }

    /**
     * Gets the size of the packet.
     *
     * @return The packet size.
     */
    public int getPacketSize() {
        return this._packetSize;
    }

    private void setPacketSize(int value) {
        this._packetSize = value;
    }

    /**
     * Gets the packet time.
     *
     * @return The packet time.
     */
    public int getPacketTime() {
        return this._packetTime;
    }

    private void setPacketTime(int value) {
        this._packetTime = value;
    }

    /* Fields */

    private byte[] _packetPartial;
    private int _packetPartialLength;

    /* Constructors */

    /**
     * Initializes a new instance of the {@link AudioCodec} class.
     *
     * @param packetTime The packet time.
     * @param bytesPerSample The bytes per sample.
     */
    public AudioCodec(int packetTime, int bytesPerSample) {
        this._packetPartial = null;
        this._packetPartialLength = 0;
        this.setPacketTime(packetTime);
        this.setBytesPerSample(bytesPerSample);
    }

    /* Methods */

    /**
     * Decodes the specified encoded frame.
     *
     * @param encodedFrame The encoded frame.
     * @return The frame.
     */
    public abstract AudioBuffer decode(byte[] encodedFrame);

    /**
     * Returns null both when the codec is being destroyed and when decode throws. The exception is
     * logged, not rethrown.
     */
    AudioBuffer decodeInternal(byte[] encodedFrame) {
        this.__decoding = true;
        try {
            if (this.__destroying) {
                return null;
            }
            return this.decode(encodedFrame);
        } catch (java.lang.Exception ex) {
            Log.error(StringExtensions.format("Could not decode audio frame ({0}).", this.getKey()), ex);
            return null;
        } finally {
            this.__decoding = false;
        }
    }

    /**
     * Depacketizes the specified packet.
     *
     * @param packet The packet.
     * @return The encoded frame.
     */
    public abstract byte[] depacketize(RTPPacket packet);

    /**
     * Encodes the specified frame.
     *
     * @param frame The frame.
     * @return The encoded frame.
     */
    public abstract byte[] encode(AudioBuffer frame);

    byte[][] encodeInternal(AudioBuffer frame) {
        this.__encoding = true;
        try {
            if (this.__destroying) {
                return null;
            }
            int packetSize = this.getPacketSize();
            // A packet size of 0 means no regrouping: each frame is encoded whole as the single
            // payload.
            if (packetSize == 0) {
                return new byte[][]
                        {
                                this.encode(frame)
                        };
            }
            byte[] data = frame.getData();
            int index = frame.getIndex();
            int length = frame.getLength();
            // Too little for one full packet, so the bytes are appended to the pending buffer.
            // Null here means nothing to send yet.
            if (this._packetPartialLength + length < packetSize) {
                BitAssistant.copy(data, index, this._packetPartial,
                        this._packetPartialLength, length);
                this._packetPartialLength += length;
                return null;
            }
            // The payload count is the floor of (pending + new) / packetSize. With size 640, 200
            // pending and 1000 new, that gives 1 payload and 560 bytes held over.
            byte[][] payloads = new byte[(length + this._packetPartialLength) / packetSize][];
            int packetIndex = 0;
            // Pending bytes from earlier calls go first, topped up from the new frame, so the byte
            // order across calls is kept.
            if (this._packetPartialLength > 0) {
                packetIndex++;
                byte[] partialPacket = new byte[packetSize];
                int lastByteCount = this._packetPartialLength;
                int nextByteCount = packetSize - lastByteCount;
                BitAssistant.copy(this._packetPartial, 0, partialPacket, 0, lastByteCount);
                BitAssistant.copy(data, index, partialPacket, lastByteCount, nextByteCount);
                this._packetPartialLength = 0;
                payloads[0] = this.encode(new AudioBuffer(partialPacket, 0, packetSize));
                index += nextByteCount;
                length -= nextByteCount;
            }
            for (int i = packetIndex; i < ArrayExtensions.getLength(payloads); i++) {
                payloads[i] = this.encode(new AudioBuffer(data, index, packetSize));
                index += packetSize;
                length -= packetSize;
            }
            // After this the pending count is always below packetSize, so the buffer allocated in
            // initialize is large enough.
            if (length > 0) {
                BitAssistant.copy(data, index, this._packetPartial, 0, length);
                this._packetPartialLength = length;
            }
            return payloads;
        } catch (java.lang.Exception ex) {
            Log.error(StringExtensions.format("Could not encode audio frame ({0}).", this.getKey()), ex);
            return null;
        } finally {
            this.__encoding = false;
        }
    }

    boolean initialize(String encodingName, int clockRate, int channels) throws java.lang.Exception {
        // When initializeBase returns false, channels and packet size stay unset and false is
        // returned. A channel count of 0 or less throws.
        if (super.initializeBase(encodingName, clockRate)) {
            if (channels <= 0) {
                throw new java.lang.Exception("Invalid channel count.");
            }
            this.setChannels(channels);
            if (this.getPacketTime() > 0 && this.getBytesPerSample() > 0) {
                // The division comes after the packet time, so no fraction of a sample per
                // millisecond is lost. 8000 Hz, 1 channel, 20 ms, 2 bytes gives 320. 44100 Hz with
                // 2 channels and 20 ms gives 1764 samples, so 3528 bytes.
                this.setPacketSize(clockRate * channels * this.getPacketTime() / _millisecondsPerSecond * this.getBytesPerSample());
                this._packetPartial = new byte[this.getPacketSize()];
            } else {
                this.setPacketSize(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Packetizes the specified frame.
     *
     * @param encodedFrame The encoded frame.
     * @return The packet.
     */
    public abstract RTPPacket[] packetize(byte[] encodedFrame);

    /**
     * Converts to string.
     *
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        return StringExtensions.format("{0}, {1}Hz, {2}-channel",
                super.getEncodingName(),
                IntegerExtensions.toString(super.getClockRate()),
                IntegerExtensions.toString(this.getChannels()));
    }
}
