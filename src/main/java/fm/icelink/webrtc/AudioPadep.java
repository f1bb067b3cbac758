/*
 * Returns audio timestamps advancing 20 ms per call: 160 ticks at 8000 Hz.
 */
package fm.icelink.webrtc;

public abstract class AudioPadep extends Padep {

    private int _timestamp = 0;

    protected AudioPadep(){
    }

    @Override
    public long getNextTimestamp(int clockRate) {
        int value = _timestamp;
        _timestamp += 20 * clockRate / 1000;
        return value;
    }
}
