// Stand-in for the maker's core library (package fm.icelink): one format a stream can carry.
package fm.icelink;

import java.util.Objects;

public class StreamFormat {
    private final int _staticPayloadType;
    private final String _encodingName;
    private final int _clockRate;
    private final String _encodingParameters;
    private final int _negotiatedPayloadType;

    /** staticPayloadType is -1 when the format has none; encodingParameters may be null. */
    public StreamFormat(int staticPayloadType, String encodingName, int clockRate, String encodingParameters) {
        this(staticPayloadType, encodingName, clockRate, encodingParameters, -1);
    }

    StreamFormat(int staticPayloadType, String encodingName, int clockRate, String encodingParameters, int negotiatedPayloadType) {
        _staticPayloadType = staticPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
        _negotiatedPayloadType = negotiatedPayloadType;
    }

    /** The negotiated payload type on negotiated formats, else the static one. */
    public int getPayloadType() {
        return _negotiatedPayloadType >= 0 ? _negotiatedPayloadType : _staticPayloadType;
    }

    int getStaticPayloadType() {
        return _staticPayloadType;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public String getEncodingParameters() {
        return _encodingParameters;
    }

    /** Same encoding name (ignoring case), clock rate and encoding parameters. */
    boolean matches(StreamFormat other) {
        return other != null && _clockRate == other._clockRate
            && (_encodingName == null ? other._encodingName == null : _encodingName.equalsIgnoreCase(other._encodingName))
            && Objects.equals(_encodingParameters, other._encodingParameters);
    }

    StreamFormat negotiated(int payloadType) {
        return new StreamFormat(_staticPayloadType, _encodingName, _clockRate, _encodingParameters, payloadType);
    }
}
