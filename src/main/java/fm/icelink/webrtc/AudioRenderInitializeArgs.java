/*
 * Carries the settings passed to an audio renderer's initialize call: the local and remote media
 * streams, the channel count and the clock rate. It is a plain mutable holder, and every field
 * stays null or zero until it is set, with no validation.
 */
package fm.icelink.webrtc;

public class AudioRenderInitializeArgs {
    private LocalMediaStream _localStream;

    public LocalMediaStream getLocalStream() {
        return this._localStream;
    }

    public void setLocalStream(LocalMediaStream value){
        this._localStream = value;
    }

    private MediaStream _remoteStream;

    public MediaStream getRemoteStream() {
        return this._remoteStream;
    }

    public void setRemoteStream(MediaStream value){
        this._remoteStream = value;
    }

    private int _channels;

    public int getChannels() {
        return this._channels;
    }

    public void setChannels(int value){
        this._channels = value;
    }

    private int _clockRate;

    public int getClockRate() {
        return this._clockRate;
    }

    public void setClockRate(int value){
        this._clockRate = value;
    }
}
