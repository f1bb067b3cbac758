// Stand-in for the maker's core library (package fm.icelink): a media stream offered on links.
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.Log;
import fm.SingleAction;
import java.util.concurrent.ThreadLocalRandom;

public class Stream extends Dynamic {
    private final StreamType _type;
    private final StreamFormat[] _formats;
    private final EncryptionMode _encryptionMode;
    private final long _synchronizationSource = ThreadLocalRandom.current().nextLong(1, 1L << 32);
    private boolean _offerDtls;
    private int _maxQueuedPackets;
    private int _jitterBufferDelay;
    private volatile int _lastSequenceNumber = -1;
    private volatile SingleAction<StreamLinkInitArgs> _onLinkInit;
    private volatile SingleAction<StreamLinkUpArgs> _onLinkUp;
    private volatile SingleAction<StreamLinkDownArgs> _onLinkDown;
    private volatile SingleAction<StreamLinkReceiveRTPArgs> _onLinkReceiveRTP;

    public Stream(StreamType type, StreamFormat[] formats, EncryptionMode encryptionMode) {
        _type = type;
        _formats = formats == null ? new StreamFormat[0] : formats;
        _encryptionMode = encryptionMode;
    }

    public StreamType getType() {
        return _type;
    }

    public StreamFormat[] getFormats() {
        return _formats;
    }

    /** The format with this encoding name (ignoring case), or null. */
    public StreamFormat findFormat(String encodingName) {
        for (StreamFormat format : _formats) {
            if (format.getEncodingName() != null && format.getEncodingName().equalsIgnoreCase(encodingName)) {
                return format;
            }
        }
        return null;
    }

    /** On a negotiated stream: the sequence number of the last packet received, -1 before the first. */
    public int getLastSequenceNumber() {
        return _lastSequenceNumber;
    }

    void setLastSequenceNumber(int value) {
        _lastSequenceNumber = value;
    }

    /** The SSRC stamped on packets sent from this stream that carry none. */
    long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setOfferDtls(boolean value) {
        _offerDtls = value;
    }

    public void setMaxQueuedPackets(int value) {
        _maxQueuedPackets = value;
    }

    public void setJitterBufferDelay(int value) {
        _jitterBufferDelay = value;
    }

    public synchronized void addOnLinkInit(SingleAction<StreamLinkInitArgs> value) {
        _onLinkInit = Delegate.combine(_onLinkInit, value);
    }

    public synchronized void addOnLinkUp(SingleAction<StreamLinkUpArgs> value) {
        _onLinkUp = Delegate.combine(_onLinkUp, value);
    }

    public synchronized void addOnLinkDown(SingleAction<StreamLinkDownArgs> value) {
        _onLinkDown = Delegate.combine(_onLinkDown, value);
    }

    public synchronized void addOnLinkReceiveRTP(SingleAction<StreamLinkReceiveRTPArgs> value) {
        _onLinkReceiveRTP = Delegate.combine(_onLinkReceiveRTP, value);
    }

    void raiseLinkInit(StreamLinkInitArgs args) {
        raise(_onLinkInit, args, "LinkInit");
    }

    void raiseLinkUp(StreamLinkUpArgs args) {
        raise(_onLinkUp, args, "LinkUp");
    }

    void raiseLinkDown(StreamLinkDownArgs args) {
        raise(_onLinkDown, args, "LinkDown");
    }

    void raiseLinkReceiveRTP(StreamLinkReceiveRTPArgs args) {
        raise(_onLinkReceiveRTP, args, "LinkReceiveRTP");
    }

    /** Invokes the handler (if any), logging an exception instead of passing it on. */
    static <T> void raise(SingleAction<T> handler, T args, String eventName) {
        if (handler != null) {
            try {
                handler.invoke(args);
            } catch (Exception ex) {
                Log.error("Unhandled exception in " + eventName + " handler.", ex);
            }
        }
    }
}
