package fm.icelink.webrtc;

import android.view.View;

import fm.Log;

/**
 * A basic Android layout manager for displaying up to one local video view and many remote video views.
 */
public class AndroidLayoutManager extends BaseLayoutManager {

    private android.view.ViewGroup container;
    /**
     * Gets the container used for video layout.
     * @return container.
     */
    public android.view.ViewGroup getContainer () {
        return container;
    }

    /**
     * RelativeLayout added to the container; all video views live in it, and initializeLayout
     * keeps it at the container's size.
     */
    private android.view.ViewGroup innerContainer;

    /**
     * Keyed by peer ID; accessed under remoteVideosLock because it is also read off the main
     * thread.
     */
    private java.util.HashMap<String, android.view.View> remoteVideosTable = new java.util.HashMap<String, android.view.View>();

    private Object remoteVideosLock = new Object();

    @Deprecated
    public AndroidLayoutManager (android.app.Activity activity, android.view.ViewGroup container) {
        // The activity is ignored.
        this(container);
    }

    /**
     * Initializes a default instance of the AndroidLayoutManager class.
     *
     * @param container The container where videos are rendered.
     */
    public AndroidLayoutManager (android.view.ViewGroup container) {
        this(container, null);
    }
    
    /**
     * Initializes an instance of the AndroidLayoutManager class using the specified layout preset.
     *
     * @param container The container where videos are rendered.
     * @param preset The layout preset.
     */
    public AndroidLayoutManager (android.view.ViewGroup container, LayoutPreset preset) {
        super(preset);
        this.container = container;

        innerContainer = new android.widget.RelativeLayout(container.getContext());
        container.addView(innerContainer);

        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Re-lays out only when the container bounds actually change.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    doLayout();
                }
            }
        });

        // The container may not be measured yet; the global listener sizes innerContainer once it
        // is.
        initializeOnGlobalLayout();
    }

    private void runOnMainThread (Runnable action) throws Exception {
        fm.icelink.webrtc.DefaultAndroidProviders.runOnUIThread(action);
    }

    private android.view.View localVideo;

    /**
     * Sets the local video control.
     *
     * @param localVideoControl The local video control.
     */
    @Override
    public void setLocalVideoControl (Object localVideoControl) throws Exception {
        // Only one local view is allowed; it must be unset first. localVideo is assigned on the
        // main thread, so this check sees it only after the earlier add has run.
        if (getLocalVideoControl() != null) {
            throw new Exception("A local video control already exists.");
        }

        // Null is accepted and adds nothing.
        if (localVideoControl != null) {
            final android.view.View localVideo = (android.view.View)localVideoControl;

            try {
                final AndroidLayoutManager self = this;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run () {
                        self.localVideo = localVideo;
                        self.innerContainer.addView(localVideo);
                        doLayout();
                    }
                });
            } catch (Exception ex) {
                // Scheduling failures are printed, not thrown, so the caller gets no exception for
                // them.
                ex.printStackTrace();
            }

        }

    }

    /**
     * Gets the local video control.
     */
    @Override
    public Object getLocalVideoControl () {
        return localVideo;
    }

    /**
     * Removes the local video control.
     */
    @Override
    public void unsetLocalVideoControl () {
        // Captured so the runnable removes this exact view even if the field changes before it
        // runs.
        final android.view.View localVideo = this.localVideo;
        if (localVideo != null) {
            try {
                final AndroidLayoutManager self = this;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run () {
                        self.localVideo = null;
                        self.innerContainer.removeView(localVideo);
                        doLayout();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Adds a remote video control.
     *
     * @param peerId The peer ID associated with the remote video control.
     * @param remoteVideoControl The remote video control.
     */
    @Override
    public void addRemoteVideoControl (final String peerId, Object remoteVideoControl) throws Exception {
        // Throws on a duplicate peer ID; a null control adds nothing.
        if (getRemoteVideoControl(peerId) != null) {
            throw new Exception("A remote video control already exists for the specified peer ID.");
        }

        if (remoteVideoControl != null) {
            final android.view.View remoteVideo = (android.view.View)remoteVideoControl;

            try {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run () {
                        // Java locks are reentrant, so doLayout can take remoteVideosLock again
                        // while it is held here.
                        synchronized (remoteVideosLock) {
                            innerContainer.addView(remoteVideo);
                            remoteVideosTable.put(peerId, remoteVideo);
                            doLayout();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Gets a remote video control.
     *
     * @param peerId The peer ID associated with the remote video control.
     */
    @Override
    public Object getRemoteVideoControl (String peerId) {
        synchronized (remoteVideosLock) {
            return remoteVideosTable.get(peerId);
        }
    }

    /**
     * Removes a remote video control.
     *
     * @param peerId The peer ID associated with the remote video control.
     */
    @Override
    public void removeRemoteVideoControl (final String peerId) {
        try {
            runOnMainThread(new Runnable() {
                @Override
                public void run () {
                    synchronized (remoteVideosLock) {
                        android.view.View remoteVideo = remoteVideosTable.get(peerId);

                        // An unknown peer ID is ignored.
                        if (remoteVideo != null) {
                            innerContainer.removeView(remoteVideo);
                            remoteVideosTable.remove(peerId);
                            doLayout();
                        }

                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Gets all remote video controls.
     */
    @Override
    public Object[] getRemoteVideoControls () {
        java.util.ArrayList<android.view.View> remoteVideos = new java.util.ArrayList<android.view.View>();

        synchronized (remoteVideosLock) {
            for (android.view.View remoteVideo : remoteVideosTable.values()) {
                remoteVideos.add(remoteVideo);
            }

        }

        // Returns a copy; an empty array when there are no remote views.
        return remoteVideos.toArray(new android.view.View[0]);
    }

    /**
     * Removes all remote video controls.
     */
    @Override
    public void removeRemoteVideoControls () {
        try {
            runOnMainThread(new Runnable() {
                @Override
                public void run () {
                    synchronized (remoteVideosLock) {
                        // Views are removed before the table is cleared so none stay attached.
                        for (android.view.View remoteVideo : remoteVideosTable.values()) {
                            innerContainer.removeView(remoteVideo);
                        }

                        remoteVideosTable.clear();
                        doLayout();
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Updates the layout of the videos in response to a structural change.
     *
     * This method is called internally whenever one or more videos are added or removed, but also called when the container bounds change.
     */
    public void doLayout () {
        // Syncs innerContainer with the container first so the size read below is current.
        initializeLayout();

        java.util.ArrayList<android.view.View> remoteVideos = new java.util.ArrayList<android.view.View>();

        // Snapshot under the lock so the view updates below run without holding it.
        synchronized (remoteVideosLock) {
            for (android.view.View remoteVideo : remoteVideosTable.values()) {
                remoteVideos.add(remoteVideo);
            }

        }

        android.view.ViewGroup.LayoutParams params = innerContainer.getLayoutParams();
        int containerWidth = params.width;
        int containerHeight = params.height;

        // Nothing is positioned until the inner container has a size; before that its params hold
        // zero or the negative MATCH_PARENT and WRAP_CONTENT placeholders.
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        Layout layout;
        try {
            layout = getLayout(containerWidth, containerHeight, remoteVideos.size());
        } catch (Exception ex) {
            // Errors from getLayout are logged and the current positions are kept.
            Log.error("Could not get layout.", ex);
            return;
        }

        android.view.View localVideo = this.localVideo;
        if (localVideo != null) {
            LayoutFrame localFrame = layout.getLocalFrame();
            localVideo.setX(localFrame.getX());
            localVideo.setY(localFrame.getY());

            android.view.ViewGroup.LayoutParams localParams = localVideo.getLayoutParams();
            localParams.width = localFrame.getWidth();
            localParams.height = localFrame.getHeight();
            localVideo.setLayoutParams(localParams);

            // Keeps the local view above any remote view it overlaps.
            localVideo.bringToFront();
        }

        LayoutFrame[] remoteFrames = layout.getRemoteFrames();
        // Frame i goes to the i-th view in HashMap iteration order, not insertion order, so a view
        // may move to another slot when the set changes.
        for (int i = 0; i < remoteFrames.length; ++i) {
            LayoutFrame remoteFrame = remoteFrames[i];
            android.view.View remoteVideo = remoteVideos.get(i);

            remoteVideo.setX(remoteFrame.getX());
            remoteVideo.setY(remoteFrame.getY());

            android.view.ViewGroup.LayoutParams remoteParams = remoteVideo.getLayoutParams();
            remoteParams.width = remoteFrame.getWidth();
            remoteParams.height = remoteFrame.getHeight();
            remoteVideo.setLayoutParams(remoteParams);
        }

        innerContainer.invalidate();
    }

    protected void initializeOnGlobalLayout () {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // Repeats on each global layout until the container has a non-zero size, then
                // removes itself.
                boolean videoLayoutInitializedSuccessfully = initializeLayout();
                if (videoLayoutInitializedSuccessfully) {
                    android.view.ViewTreeObserver vto = container.getViewTreeObserver();
                    try
                    {
                        // removeOnGlobalLayoutListener exists from API 16; earlier versions only
                        // have the deprecated name.
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            vto.removeGlobalOnLayoutListener(this);
                        } else {
                            try
                            {
                                vto.removeOnGlobalLayoutListener(this);
                            }
                            catch (java.lang.NoSuchMethodError nsme)
                            {
                                // Fall back to the deprecated method if the newer one is missing.
                                vto.removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not remove global layout listener.", ex);
                    }
                }
            }
        });
    }

    protected boolean initializeLayout () {
        int width = container.getWidth();
        int height = container.getHeight();

        // Returns false while the container has no width or height yet.
        if (width > 0 && height > 0) {
            android.view.ViewGroup.LayoutParams params = innerContainer.getLayoutParams();
            // Writes layout params only on change, since setLayoutParams requests another layout
            // pass.
            if (width != params.width || height != params.height) {
                params.width = width;
                params.height = height;

                innerContainer.setLayoutParams(params);
            }
            
            // Pins innerContainer to the top-left of the container.
            if (innerContainer.getX() != 0 || innerContainer.getY() != 0) {
                innerContainer.setX(0);
                innerContainer.setY(0);
            }

            return true;
        }

        return false;
    }

}
