// Stand-in for the maker's core library (package fm.icelink): an RTCP picture-loss indication.
package fm.icelink;

public class RTCPPliPacket extends RTCPPacket {
    private long _mediaSourceSynchronizationSource;

    public long getMediaSourceSynchronizationSource() {
        return _mediaSourceSynchronizationSource;
    }

    public void setMediaSourceSynchronizationSource(long value) {
        _mediaSourceSynchronizationSource = value;
    }
}
