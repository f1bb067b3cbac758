// Stand-in for the maker's core library (package fm.icelink): an RTP packet.
package fm.icelink;

public class RTPPacket {
    private byte[] _payload;
    private byte _payloadType;
    private boolean _marker;
    private long _timestamp;
    private int _sequenceNumber = -1; // none until the sender or Link.sendRTP numbers it
    private long _synchronizationSource;

    public RTPPacket(byte[] payload) {
        _payload = payload;
    }

    /** Forward distance from lastSequenceNumber to sequenceNumber, wrapping at 65536. */
    public static int getSequenceNumberDelta(int sequenceNumber, int lastSequenceNumber) {
        return (sequenceNumber - lastSequenceNumber) & 0xFFFF;
    }

    public byte[] getPayload() {
        return _payload;
    }

    public void setPayload(byte[] value) {
        _payload = value;
    }

    public byte getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(byte value) {
        _payloadType = value;
    }

    public boolean getMarker() {
        return _marker;
    }

    public void setMarker(boolean value) {
        _marker = value;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long value) {
        _timestamp = value;
    }

    public int getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int value) {
        _sequenceNumber = value;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }
}
