package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;

/**
 * Registration of an audio encoding.
 */
class AudioRegistration extends Registration {

    /* Properties */

    private EmptyFunction<AudioCodec> _createCodecCallback;
    private int _channels;

    /**
     * Gets the number of channels.
     * @return The number of channels.
     */
    public int getChannels() {
        return this._channels;
    }

    /**
     * Sets the number of channels.
     * @param value The number of channels.
     */
    public void setChannels(int value) {
        this._channels = value;
    }

    public EmptyFunction<AudioCodec> getCreateCodecCallback() {
        return this._createCodecCallback;
    }

    public void setCreateCodecCallback(EmptyFunction<AudioCodec> value) {
        this._createCodecCallback = value;
    }

    /**
     * Gets the encoding parameters.
     * @return String.
     */
    public String getEncodingParameters() {
        // Mono yields null, so no parameter is emitted. Two or more channels yield the count, e.g.
        // "2".
        if (this.getChannels() > 1) {
            return IntegerExtensions.toString(this.getChannels());
        } else {
            return null;
        }
    }

    /**
     * Gets the key used to identify the encoding.
     * @return String.
     */
    public String getKey() {
        // Same format as AudioCodec.getKey, so a registration and the codec it creates give equal
        // keys.
        return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
    }

    /* Constructor */

    public AudioRegistration() {
        super();
    }

    /* Methods */

    /**
     * Creates the codec.
     * @return {@link AudioCodec}.
     * @throws java.lang.Exception If the codec cannot be initialized.
     */
    public AudioCodec createCodec() throws java.lang.Exception {
        // The create callback must have been set. The codec is returned whatever initialize
        // returns; only a thrown exception stops it.
        AudioCodec codec = this.getCreateCodecCallback().invoke();
        codec.initialize(super.getEncodingName(), super.getClockRate(), this.getChannels());
        return codec;
    }

    /**
     * Converts to string.
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        return this.getKey();
    }
}
