package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.Guid;
import fm.SingleAction;

import java.util.ArrayList;

/**
 *  A media stream, containing audio and video tracks.
 */
public class MediaStream extends Dynamic
{
    /**
     * Guarded by _tracksLock, like the video list below. Readers outside the lock work on the
     * array copies from getAudioTracks and getVideoTracks, so they never see a list change
     * mid-loop.
     */
    private ArrayList<MediaStreamTrack> __audioTracks = new ArrayList<MediaStreamTrack>();
    private ArrayList<MediaStreamTrack> __videoTracks = new ArrayList<MediaStreamTrack>();

    /**
     * One lock covers both track lists and the ended check in checkForEnd. This keeps membership
     * and the ended decision consistent.
     */
    private Object _tracksLock = new Object();

    private boolean _ended;
    private String _label;

    /**
     *  Whether the stream has ended.
     */
    public boolean getEnded()
    {
        return _ended;
    }
    private void setEnded(boolean value)
    {
        _ended = value;
    }

    /**
     *  The stream label.
     */
    public String getLabel()
    {
        return _label;
    }
    private void setLabel(String value)
    {
        _label = value;
    }

    /**
     *  The first audio track in the stream.
     */
    public MediaStreamTrack getAudioTrack()
    {
        // Returns the earliest-added audio track still present, or null when the stream has none.
        synchronized (_tracksLock)
        {
            if (ArrayListExtensions.getCount(__audioTracks) == 0)
            {
                return null;
            }
            else
            {
                return ArrayListExtensions.getItem(__audioTracks).get(0);
            }
        }
    }
    /**
     *  The first video track in the stream.
     */
    public MediaStreamTrack getVideoTrack()
    {
        synchronized (_tracksLock)
        {
            if (ArrayListExtensions.getCount(__videoTracks) == 0)
            {
                return null;
            }
            else
            {
                return ArrayListExtensions.getItem(__videoTracks).get(0);
            }
        }
    }

    /**
     *  The audio tracks in the stream.
     */
    public MediaStreamTrack[] getAudioTracks()
    {
        synchronized (_tracksLock)
        {
            // Snapshot copy taken under the lock. Every loop in this class iterates such a copy,
            // so a track added or removed during the loop is not seen by it.
            return __audioTracks.toArray(new MediaStreamTrack[0]);
        }
    }
    /**
     *  The video tracks in the stream.
     */
    public MediaStreamTrack[] getVideoTracks()
    {
        synchronized (_tracksLock)
        {
            return __videoTracks.toArray(new MediaStreamTrack[0]);
        }
    }

    /**
     *  Returns true if the audio stream is muted.
     */
    public boolean getAudioIsMuted()
    {
        // Local streams report capture mute; any other stream reports render mute.
        if (this instanceof LocalMediaStream)
        {
            return getAudioCaptureIsMuted();
        }
        else
        {
            return getAudioRenderIsMuted();
        }
    }
    /**
     *  Returns true if the video stream is muted.
     */
    public boolean getVideoIsMuted()
    {
        if (this instanceof LocalMediaStream)
        {
            return getVideoCaptureIsMuted();
        }
        else
        {
            return getVideoRenderIsMuted();
        }
    }

    /**
     *  Returns true if ALL audio tracks are rendering muted.
     */
    private boolean getAudioRenderIsMuted()
    {
        // True only if no track is unmuted, so an empty stream counts as muted. Example: tracks
        // {muted, unmuted} gives false.
        boolean renderIsMuted = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            if (!track.getIsRenderMuted())
            {
                renderIsMuted = false;
                break;
            }
        }

        return renderIsMuted;
    }
    /**
     *  Returns true if ALL video tracks are rendering muted.
     */
    private boolean getVideoRenderIsMuted()
    {
        boolean renderIsMuted = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            if (!track.getIsRenderMuted())
            {
                renderIsMuted = false;
                break;
            }
        }

        return renderIsMuted;
    }

    /**
     *  Returns true if ALL audio tracks are capturing muted.
     */
    private boolean getAudioCaptureIsMuted()
    {
        boolean captureIsMuted = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            if (!track.getIsCaptureMuted())
            {
                captureIsMuted = false;
                break;
            }
        }

        return captureIsMuted;
    }
    /**
     *  Returns true if ALL video tracks are capturing muted.
     */
    private boolean getVideoCaptureIsMuted()
    {
        boolean captureIsMuted = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            if (!track.getIsCaptureMuted())
            {
                captureIsMuted = false;
                break;
            }
        }

        return captureIsMuted;
    }

    /**
     * Created once in the constructor and reused for every track. removeAudioTrack and
     * removeVideoTrack pass these same instances to the track's remove calls, so a fresh instance
     * there would not match the subscription.
     */
    private SingleAction<MediaStreamTrack> _onAudioEndedEvent;
    private SingleAction<MediaStreamTrack> _onVideoEndedEvent;
    private DoubleAction<MediaStreamTrack, AudioBuffer> _onAudioFrameCapturedEvent;
    private DoubleAction<MediaStreamTrack, VideoBuffer> _onVideoFrameCapturedEvent;

    private SingleAction<MediaStreamTrack> _onAddAudioTrack;
    /**
     *  A delegate which is called when the stream has added an audio track.
     */
    public void addOnAddAudioTrack(SingleAction<MediaStreamTrack> value)
    {
        // Registration combines with existing listeners; adding the same listener twice is left to
        // Delegate.combine.
        _onAddAudioTrack = (SingleAction<MediaStreamTrack>)Delegate.combine(_onAddAudioTrack, value);
    }

    private SingleAction<MediaStreamTrack> _onAddVideoTrack;
    /**
     *  A delegate which is called when the stream has added a video track.
     */
    public void addOnAddVideoTrack(SingleAction<MediaStreamTrack> value)
    {
        _onAddVideoTrack = (SingleAction<MediaStreamTrack>)Delegate.combine(_onAddVideoTrack, value);
    }

    /**
     *  The delegate which is called when the stream responds to an audio capture request.
     */
    private DoubleAction<MediaStream, AudioBuffer> _onAudioCaptured;
    /**
     *  A delegate which is called when the stream responds to an audio capture request.
     */
    public void addOnAudioCaptured(DoubleAction<MediaStream, AudioBuffer> value)
    {
        _onAudioCaptured = (DoubleAction<MediaStream, AudioBuffer>)Delegate.combine(_onAudioCaptured, value);
    }

    private SingleAction<MediaStream> _onAudioMuted;
    /**
     *  A delegate which is called when the stream is muted.
     */
    public void addOnAudioMuted(SingleAction<MediaStream> value)
    {
        _onAudioMuted = (SingleAction<MediaStream>)Delegate.combine(_onAudioMuted, value);
    }

    private SingleAction<MediaStream> _onAudioUnmuted;
    /**
     *  A delegate which is called when the stream is unmuted.
     */
    public void addOnAudioUnmuted(SingleAction<MediaStream> value)
    {
        _onAudioUnmuted = (SingleAction<MediaStream>)Delegate.combine(_onAudioUnmuted, value);
    }

    private SingleAction<MediaStream> _onEnded;
    /**
     *  A delegate which is called when the stream has ended.
     */
    public void addOnEnded(SingleAction<MediaStream> value)
    {
        _onEnded = (SingleAction<MediaStream>)Delegate.combine(_onEnded, value);
    }

    private SingleAction<MediaStreamTrack> _onRemoveAudioTrack;
    /**
     *  A delegate which is called when the stream has removed an audio track.
     */
    public void addOnRemoveAudioTrack(SingleAction<MediaStreamTrack> value)
    {
        _onRemoveAudioTrack = (SingleAction<MediaStreamTrack>)Delegate.combine(_onRemoveAudioTrack, value);
    }

    private SingleAction<MediaStreamTrack> _onRemoveVideoTrack;
    /**
     *  A delegate which is called when the stream has removed a video track.
     */
    public void addOnRemoveVideoTrack(SingleAction<MediaStreamTrack> value)
    {
        _onRemoveVideoTrack = (SingleAction<MediaStreamTrack>)Delegate.combine(_onRemoveVideoTrack, value);
    }

    /**
     *  The delegate which is called when the stream responds to a video capture request.
     */
    private DoubleAction<MediaStream, VideoBuffer> _onVideoCaptured;
    /**
     *  A delegate which is called when the stream responds to a video capture request.
     */
    public void addOnVideoCaptured(DoubleAction<MediaStream, VideoBuffer> value)
    {
        _onVideoCaptured = (DoubleAction<MediaStream, VideoBuffer>)Delegate.combine(_onVideoCaptured, value);
    }

    private SingleAction<MediaStream> _onVideoMuted;
    /**
     *  A delegate which is called when the stream is muted.
     */
    public void addOnVideoMuted(SingleAction<MediaStream> value)
    {
        _onVideoMuted = (SingleAction<MediaStream>)Delegate.combine(_onVideoMuted, value);
    }

    private SingleAction<MediaStream> _onVideoUnmuted;
    /**
     *  A delegate which is called when the stream is unmuted.
     */
    public void addOnVideoUnmuted(SingleAction<MediaStream> value)
    {
        _onVideoUnmuted = (SingleAction<MediaStream>)Delegate.combine(_onVideoUnmuted, value);
    }

    /**
     *  Create a new media stream.
     */
    public MediaStream()
    {
        // Each stream gets a fresh GUID string as its label.
        setLabel(Guid.newGuid().toString());

        final MediaStream audioEndedStream = this;
        // Exceptions thrown by the stream's handling are discarded here, so they never propagate
        // back into the track that raised the event.
        _onAudioEndedEvent = new SingleAction<MediaStreamTrack>()
        {
            public void invoke(MediaStreamTrack audioTrack)
            {
                try
                {
                    audioEndedStream.onAudioEnded(audioTrack);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStream videoEndedStream = this;
        _onVideoEndedEvent = new SingleAction<MediaStreamTrack>()
        {
            public void invoke(MediaStreamTrack videoTrack)
            {
                try
                {
                    videoEndedStream.onVideoEnded(videoTrack);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStream audioFrameStream = this;
        _onAudioFrameCapturedEvent = new DoubleAction<MediaStreamTrack, AudioBuffer>()
        {
            public void invoke(MediaStreamTrack audioTrack, AudioBuffer audioBuffer)
            {
                try
                {
                    audioFrameStream.onAudioFrameCaptured(audioTrack, audioBuffer);
                }
                catch (Exception ex) {}
            }
        };

        final MediaStream videoFrameStream = this;
        _onVideoFrameCapturedEvent = new DoubleAction<MediaStreamTrack, VideoBuffer>()
        {
            public void invoke(MediaStreamTrack videoTrack, VideoBuffer videoBuffer)
            {
                try
                {
                    videoFrameStream.onVideoFrameCaptured(videoTrack, videoBuffer);
                }
                catch (Exception ex) {}
            }
        };
    }

    /**
     *  Adds an audio track to the stream.
     *  @param audioTrack The audio track.
     *  @return Whether the track was successfully added.
     */
    public boolean addAudioTrack(MediaStreamTrack audioTrack)
    {
        // A null track throws NullPointerException here. A track whose kind is null or not Audio
        // is rejected with false, and nothing changes.
        MediaStreamTrackKind kind = audioTrack.getKind();
        if (kind != null && kind.equals(MediaStreamTrackKind.Audio))
        {
            synchronized (_tracksLock)
            {
                // Adding a track already present returns false and fires no add event.
                if (__audioTracks.contains(audioTrack))
                {
                    return false;
                }
                else
                {
                    __audioTracks.add(audioTrack);
                    // Subscriptions are attached inside the lock, so a track is subscribed exactly
                    // while it is in the list.
                    audioTrack.addOnEnded(_onAudioEndedEvent);
                    audioTrack.addOnAudioCaptured(_onAudioFrameCapturedEvent);
                }
            }

            // Read once into a local so a concurrent removal cannot null the field between the
            // check and the call. The event is raised outside the lock.
            SingleAction<MediaStreamTrack> onAdd = _onAddAudioTrack;
            if (onAdd != null)
            {
                onAdd.invoke(audioTrack);
            }

            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     *  Adds a video track to the stream.
     *  @param videoTrack The video track.
     *  @return Whether the track was successfully added.
     */
    public boolean addVideoTrack(MediaStreamTrack videoTrack)
    {
        MediaStreamTrackKind kind = videoTrack.getKind();
        if (kind != null && kind.equals(MediaStreamTrackKind.Video))
        {
            synchronized (_tracksLock)
            {
                if (__videoTracks.contains(videoTrack))
                {
                    return false;
                }
                else
                {
                    __videoTracks.add(videoTrack);
                    videoTrack.addOnEnded(_onVideoEndedEvent);
                    videoTrack.addOnVideoCaptured(_onVideoFrameCapturedEvent);
                }
            }

            SingleAction<MediaStreamTrack> onAdd = _onAddVideoTrack;
            if (onAdd != null)
            {
                onAdd.invoke(videoTrack);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     *  Checks the ended status of tracks and ends the stream if necessary.
     *  @return If the stream ended.
     */
    private boolean checkForEnd()
    {
        // Returns false once ended, so onEnded fires at most once per stream. With both lists
        // empty the loops pass and the stream ends. This happens when the last track ends, because
        // onAudioEnded and onVideoEnded remove the track before calling here.
        synchronized (_tracksLock)
        {
            if (getEnded())
            {
                return false;
            }

            for (MediaStreamTrack track : __audioTracks)
            {
                if (!track.getEnded())
                {
                    return false;
                }
            }

            for (MediaStreamTrack track : __videoTracks)
            {
                if (!track.getEnded())
                {
                    return false;
                }
            }

            setEnded(true);
        }

        // Raised outside the lock, after _ended is already true.
        SingleAction<MediaStream> onEnded = _onEnded;
        if (onEnded != null)
        {
            onEnded.invoke(this);
        }

        return true;
    }

    /**
     *  Ends the stream.
     */
    void end()
    {
        // Only ends the tracks. The stream is marked ended solely by checkForEnd, which runs when
        // a track reports ending and is removed.
        for (MediaStreamTrack track : getAudioTracks())
        {
            track.end();
        }
        for (MediaStreamTrack track : getVideoTracks())
        {
            track.end();
        }
    }

    /**
     *  Mute all audio on the stream.
     *  @return Whether audio was successfully muted.
     */
    public boolean muteAudio()
    {
        // The muted event fires whether or not muting succeeded. An empty stream returns true.
        boolean success;

        if (this instanceof LocalMediaStream)
        {
            success = muteAudioCapture();            
        }
        else
        {
            success = muteAudioRender();
        }

        SingleAction<MediaStream> onAudioMuted = _onAudioMuted;
        if (onAudioMuted != null)
        {
            onAudioMuted.invoke(this);
        }

        return success;
    }
    /**
     *  Mute all video on the stream.
     *  @return Whether video was successfully muted.
     */
    public boolean muteVideo()
    {
        boolean success;

        if (this instanceof LocalMediaStream)
        {
            success = muteVideoCapture();
        }
        else
        {
            success = muteVideoRender();
        }

        SingleAction<MediaStream> onVideoMuted = _onVideoMuted;
        if (onVideoMuted != null)
        {
            onVideoMuted.invoke(this);
        }

        return success;
    }

    /**
     *  Mute all rendering audio in all audio tracks.
     *  @return Whether audio was successfully muted.
     */
    private boolean muteAudioRender()
    {
        boolean success = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            // Short-circuit: after the first track fails, the remaining tracks are not asked to
            // mute at all.
            success = success && track.muteRender();
        }

        return success;
    }
    /**
     *  Mute all rendering video in all video tracks.
     *  @return Whether video was successfully muted.
     */
    private boolean muteVideoRender()
    {
        boolean success = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            // Short-circuit: after the first failure, later tracks are left unmuted.
            success = success && track.muteRender();
        }

        return success;
    }

    /**
     *  Mute all capturing audio in all audio tracks.
     *  @return Whether audio was successfully muted.
     */
    private boolean muteAudioCapture()
    {
        boolean success = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            // Short-circuit: after the first failure, later tracks are left capturing.
            success = success && track.muteCapture();
        }

        return success;
    }
    /**
     *  Mute all capturing video in all video tracks.
     *  @return Whether video was successfully muted.
     */
    private boolean muteVideoCapture()
    {
        boolean success = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            // Short-circuit: after the first failure, later tracks are left capturing.
            success = success && track.muteCapture();
        }

        return success;
    }

    /**
     *  Called when an audio track ends.
     *  @param audioTrack The audio track.
     */
    private void onAudioEnded(MediaStreamTrack audioTrack)
    {
        // Only a track still in the stream leads to the end check. A repeated ended event for the
        // same track finds it gone and is ignored.
        if (removeAudioTrack(audioTrack))
        {
            checkForEnd();
        }
    }

    /**
     *  Called when a raw audio frame has been captured.
     *  @param audioBuffer The audio buffer.
     */
    private void onAudioFrameCaptured(MediaStreamTrack audioTrack, AudioBuffer audioBuffer)
    {
        // The originating track is not forwarded; listeners receive the stream and the buffer
        // only.
        DoubleAction<MediaStream, AudioBuffer> onAudioCaptured = _onAudioCaptured;
        if (onAudioCaptured != null)
        {
            onAudioCaptured.invoke(this, audioBuffer);
        }
    }

    /**
     *  Called when a video track ends.
     *  @param videoTrack The video track.
     */
    private void onVideoEnded(MediaStreamTrack videoTrack)
    {
        if (removeVideoTrack(videoTrack))
        {
            checkForEnd();
        }
    }

    /**
     *  Called when a raw video frame has been captured.
     *  @param videoBuffer The video buffer.
     */
    private void onVideoFrameCaptured(MediaStreamTrack videoTrack, VideoBuffer videoBuffer)
    {
        DoubleAction<MediaStream, VideoBuffer> onVideoCaptured = _onVideoCaptured;
        if (onVideoCaptured != null)
        {
            onVideoCaptured.invoke(this, videoBuffer);
        }
    }

    /**
     *  Removes an audio track from the stream.
     *  @param audioTrack The audio track.
     *  @return Whether the track was successfully removed from the stream.
     */
    public boolean removeAudioTrack(MediaStreamTrack audioTrack)
    {
        MediaStreamTrackKind kind = audioTrack.getKind();
        if (kind != null && kind.equals(MediaStreamTrackKind.Audio))
        {
            synchronized (_tracksLock)
            {
                if (!__audioTracks.contains(audioTrack))
                {
                    return false;
                }
                else
                {
                    // Unsubscribes with the same instances passed at add time, then drops the
                    // track, all under the lock.
                    audioTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
                    audioTrack.removeOnEnded(_onAudioEndedEvent);
                    __audioTracks.remove(audioTrack);
                }
            }

            // Raised outside the lock. Removing a track directly does not run checkForEnd, so it
            // alone never ends the stream.
            final SingleAction<MediaStreamTrack> onRemove = _onRemoveAudioTrack;
            if (onRemove != null)
            {
                onRemove.invoke(audioTrack);
            }

            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     *  Removes a video track from the stream.
     *  @param videoTrack The video track.
     *  @return Whether the track was successfully removed from the stream.
     */
    public boolean removeVideoTrack(MediaStreamTrack videoTrack)
    {
        MediaStreamTrackKind kind = videoTrack.getKind();
        if (kind != null && kind.equals(MediaStreamTrackKind.Video))
        {
            synchronized (_tracksLock)
            {
                if (!__videoTracks.contains(videoTrack))
                {
                    return false;
                }
                else
                {
                    // Same order as the audio path: unsubscribe, then drop, under the lock.
                    videoTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
                    videoTrack.removeOnEnded(_onVideoEndedEvent);
                    __videoTracks.remove(videoTrack);
                }
            }

            final SingleAction<MediaStreamTrack> onRemove = _onRemoveVideoTrack;
            if (onRemove != null)
            {
                onRemove.invoke(videoTrack);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     *  Removes a listener from the onAddAudioTrack delegate which is called when the stream has added an audio track.
     */
    public void removeOnAddAudioTrack(SingleAction<MediaStreamTrack> value)
    {
        _onAddAudioTrack = (SingleAction<MediaStreamTrack>)Delegate.remove(_onAddAudioTrack, value);
    }
    /**
     *  Removes a listener from the onAddVideoTrack delegate which is called when the stream has added a video track.
     */
    public void removeOnAddVideoTrack(SingleAction<MediaStreamTrack> value)
    {
        _onAddVideoTrack = (SingleAction<MediaStreamTrack>)Delegate.remove(_onAddVideoTrack, value);
    }

    /**
     *  @see addOnAudioCaptured(DoubleAction<MediaStream, AudioBuffer> audioCapturedListener)
     */
    public void removeOnAudioCaptured(DoubleAction<MediaStream, AudioBuffer> value)
    {
        _onAudioCaptured = (DoubleAction<MediaStream, AudioBuffer>)Delegate.remove(_onAudioCaptured, value);
    }

    /**
     *  Removes a listener from the onAudioMuted delegate which is called when the stream is muted.
     */
    public void removeOnAudioMuted(SingleAction<MediaStream> value)
    {
        _onAudioMuted = (SingleAction<MediaStream>)Delegate.remove(_onAudioMuted, value);
    }

    /**
     *  Removes a listener from the onAudioUnmuted delegate which is called when the stream is unmuted.
     */
    public void removeOnAudioUnmuted(SingleAction<MediaStream> value)
    {
        _onAudioUnmuted = (SingleAction<MediaStream>)Delegate.remove(_onAudioUnmuted, value);
    }

    /**
     *  Removes a listener from the onEnded delegate which is called when the stream has ended.
     */
    public void removeOnEnded(SingleAction<MediaStream> value)
    {
        _onEnded = (SingleAction<MediaStream>)Delegate.remove(_onEnded, value);
    }

    /**
     *  Removes a listener from the onRemoveAudioTrack delegate which is called when the stream has removed an audio track.
     */
    public void removeOnRemoveAudioTrack(SingleAction<MediaStreamTrack> value)
    {
        _onRemoveAudioTrack = (SingleAction<MediaStreamTrack>)Delegate.remove(_onRemoveAudioTrack, value);
    }

    /**
     *  Removes a listener from the onRemoveVideoTrack delegate which is called when the stream has removed a video track.
     */
    public void removeOnRemoveVideoTrack(SingleAction<MediaStreamTrack> value)
    {
        _onRemoveVideoTrack = (SingleAction<MediaStreamTrack>)Delegate.remove(_onRemoveVideoTrack, value);
    }

    /**
     *  @see addOnVideoCaptured(DoubleAction<MediaStream, VideoBuffer> videoCapturedListener)
     */
    public void removeOnVideoCaptured(DoubleAction<MediaStream, VideoBuffer> value)
    {
        _onVideoCaptured = (DoubleAction<MediaStream, VideoBuffer>)Delegate.remove(_onVideoCaptured, value);
    }

    /**
     *  Removes a listener from the onVideoMuted delegate which is called when the stream is muted.
     */
    public void removeOnVideoMuted(SingleAction<MediaStream> value)
    {
        _onVideoMuted = (SingleAction<MediaStream>)Delegate.remove(_onVideoMuted, value);
    }

    /**
     *  Removes a listener from the onVideoUnmuted delegate which is called when the stream is unmuted.
     */
    public void removeOnVideoUnmuted(SingleAction<MediaStream> value)
    {
        _onVideoUnmuted = (SingleAction<MediaStream>)Delegate.remove(_onVideoUnmuted, value);
    }

    /**
     *  Renders the specified audio buffer onto each audio track.
     *  @param audioBuffer The audio buffer.
     */
    public void renderAudio(AudioBuffer audioBuffer)
    {
        for (MediaStreamTrack track : getAudioTracks())
        {
            track.renderAudio(audioBuffer);
        }
    }
    /**
     *  Renders the specified video buffer onto each video track.
     *  @param videoBuffer The video buffer.
     */
    public void renderVideo(VideoBuffer videoBuffer)
    {
        for (MediaStreamTrack track : getVideoTracks())
        {
            track.renderVideo(videoBuffer);
        }
    }

    /**
     *  Toggles the mute status of audio.
     *  @return Whether the mute operation succeded.
     */
    public boolean toggleAudioMute()
    {
        // Unmutes only when every track is muted. A mixed state mutes, and an empty stream takes
        // the unmute path.
        if (getAudioIsMuted())
        {
            return unmuteAudio();
        }
        else
        {
            return muteAudio();
        }
    }
    /**
     *  Toggles the mute status of video.
     *  @return Whether the mute operation succeded.
     */
    public boolean toggleVideoMute()
    {
        if (getVideoIsMuted())
        {
            return unmuteVideo();
        }
        else
        {
            return muteVideo();
        }
    }

    /**
     *  Unmute all audio.
     *  @return Whether audio was successfully unmuted.
     */
    public boolean unmuteAudio()
    {
        boolean success;

        if (this instanceof LocalMediaStream)
        {
            success = unmuteAudioCapture();
        }
        else
        {
            success = unmuteAudioRender();
        }

        // Fires whether or not unmuting succeeded.
        SingleAction<MediaStream> onAudioUnmuted = _onAudioUnmuted;
        if (onAudioUnmuted != null)
        {
            onAudioUnmuted.invoke(this);
        }

        return success;
    }
    /**
     *  Unmute all video.
     *  @return Whether video was successfully unmuted.
     */
    public boolean unmuteVideo()
    {
        boolean success;

        if (this instanceof LocalMediaStream)
        {
            success = unmuteVideoCapture();
        }
        else
        {
            success = unmuteVideoRender();
        }

        SingleAction<MediaStream> onVideoUnmuted = _onVideoUnmuted;
        if (onVideoUnmuted != null)
        {
            onVideoUnmuted.invoke(this);
        }

        return success;
    }

    /**
     *  Unmute all rendering audio in all audio tracks.
     *  @return Whether audio was successfully unmuted.
     */
    private boolean unmuteAudioRender()
    {
        // Short-circuit: after the first failure, later tracks stay muted.
        boolean success = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            success = success && track.unmuteRender();
        }

        return success;
    }
    /**
     *  Unmute all rendering video in all video tracks.
     *  @return Whether video was successfully unmuted.
     */
    private boolean unmuteVideoRender()
    {
        boolean success = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            success = success && track.unmuteRender();
        }

        return success;
    }

    /**
     *  Unmute all capturing audio in all audio tracks.
     *  @return Whether audio was successfully unmuted.
     */
    private boolean unmuteAudioCapture()
    {
        boolean success = true;

        for (MediaStreamTrack track : getAudioTracks())
        {
            success = success && track.unmuteCapture();
        }

        return success;
    }
    /**
     *  Unmute all capturing video in all video tracks.
     *  @return Whether video was successfully unmuted.
     */
    private boolean unmuteVideoCapture()
    {
        boolean success = true;

        for (MediaStreamTrack track : getVideoTracks())
        {
            success = success && track.unmuteCapture();
        }

        return success;
    }
}
