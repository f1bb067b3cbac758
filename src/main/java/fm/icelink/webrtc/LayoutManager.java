/*
 * Positions one local video component and any number of per-peer remote video components inside an
 * AWT container, using frames that the base class computes from the container's current size and
 * the number of remote videos. Each add or remove runs through uiInvoke, which moves the change
 * onto the event dispatch thread and then calls doLayout. A resize of the container also calls
 * doLayout through the component listener that the constructor registers. The peer map is guarded
 * by remoteVideosLock, while localVideo is read and written without it.
 */
package fm.icelink.webrtc;

import fm.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages layout.
 */
public class LayoutManager extends BaseLayoutManager implements ComponentListener
{
    //
    // FIELDS
    //

    private HashMap<String, Component> remoteVideosTable = new HashMap<String, Component>();
    /**
     * Guards remoteVideosTable, which is read by any calling thread and changed inside runnables
     * on the dispatch thread.
     */
    private Object remoteVideosLock = new Object();
    private Component localVideo;
    private Container container;

    //
    // CONSTRUCTORS
    //

    public LayoutManager(Container container)
    {
        this(container, null);
    }

    public LayoutManager(Container container, LayoutPreset preset)
    {
        super(preset);

        this.container = container;
        // Registering here makes componentResized re-run doLayout whenever the container's size
        // changes, so frames follow the window.
        container.addComponentListener(this);
    }

    //
    // PROPERTIES
    //

    public Container getContainer()
    {
        return this.container;
    }

    //
    // METHODS
    //

    public void setLocalVideoControl(Object localVideoControl) throws Exception
    {
        // Only one local control may be set; callers must unsetLocalVideoControl before setting a
        // different one.
        if (getLocalVideoControl() != null)
        {
            throw new Exception("A local video control already exists.");
        }

        if (localVideoControl != null)
        {
            // A value that is not a Component throws ClassCastException here, before the container
            // is touched.
            final Component localVideo = (Component)localVideoControl;
            try
            {
                final LayoutManager self = this;
                // On the dispatch thread this runs at once; elsewhere it is queued, so the field
                // may still be null right after this method returns.
                uiInvoke(new Runnable() { public void run() {
                    self.localVideo = localVideo;
                    container.add(localVideo);
                    doLayout();
                }});
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public Object getLocalVideoControl()
    {
        return localVideo;
    }

    public void unsetLocalVideoControl()
    {
        // Captures the current component so the queued runnable removes exactly the one present at
        // call time.
        final Component localVideo = this.localVideo;
        if (localVideo != null)
        {
            try
            {
                final LayoutManager self = this;
                uiInvoke(new Runnable() { public void run() {
                    self.localVideo = null;
                    container.remove(localVideo);
                    doLayout();
                }});
            }
            catch (Exception ex) { ex.printStackTrace(); }

        }
    }

    public void addRemoteVideoControl(final String peerId, Object remoteVideoControl) throws Exception
    {
        // A duplicate peer ID is rejected with an exception, while a null control is silently
        // ignored.
        if (getRemoteVideoControl(peerId) != null)
        {
            throw new Exception("A remote video control already exists for the specified peer ID.");
        }

        if (remoteVideoControl != null)
        {
            final Component remoteVideo = (Component)remoteVideoControl;
            try
            {
                uiInvoke(new Runnable() { public void run() {
                    synchronized(remoteVideosLock)
                    {
                        container.add(remoteVideo);
                        // The highest z-order index is painted beneath the others, so each new
                        // remote video sits behind earlier components such as the local preview.
                        container.setComponentZOrder(remoteVideo, container.getComponentCount() - 1);
                        remoteVideosTable.put(peerId, remoteVideo);
                        doLayout();
                    }
                }});
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public Object getRemoteVideoControl(String peerId)
    {
        synchronized(remoteVideosLock)
        {
            return remoteVideosTable.get(peerId);
        }
    }

    public void removeRemoteVideoControl(final String peerId)
    {
        try
        {
            uiInvoke(new Runnable() { public void run() {
                synchronized(remoteVideosLock)
                {
                    // An unknown peer ID does nothing and skips the relayout.
                    Component remoteVideo = remoteVideosTable.get(peerId);
                    if (remoteVideo != null)
                    {
                        container.remove(remoteVideo);
                        remoteVideosTable.remove(peerId);
                        doLayout();
                    }
                }
            }});
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public Object[] getRemoteVideoControls()
    {
        ArrayList<Component> remoteVideos = new ArrayList<Component>();
        synchronized(remoteVideosLock)
        {
            for (Component remoteVideo : remoteVideosTable.values())
            {
                remoteVideos.add(remoteVideo);
            }
        }
        // Returns a snapshot, so later adds or removes do not change an array already handed out.
        return remoteVideos.toArray(new Component[0]);
    }

    public void removeRemoteVideoControls()
    {
        try
        {
            uiInvoke(new Runnable() { public void run() {
                synchronized(remoteVideosLock)
                {
                    for (Component remoteVideo : remoteVideosTable.values())
                    {
                        container.remove(remoteVideo);
                    }
                    remoteVideosTable.clear();
                    doLayout();
                }
            }});
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Lets the public methods be called from any thread while every container change happens on
     * the AWT event thread.
     */
    private void uiInvoke(Runnable runnable)
    {
        if (EventQueue.isDispatchThread())
        {
            runnable.run();
        }
        else
        {
            EventQueue.invokeLater(runnable);
        }
    }

    public void doLayout()
    {
        // Get remote videos.

        ArrayList<Component> remoteVideos = new ArrayList<Component>();
        // Copies the map under the lock so that the layout computation and the setBounds calls run
        // without holding it.
        synchronized(remoteVideosLock)
        {
            for (Component remoteVideo : remoteVideosTable.values())
            {
                remoteVideos.add(remoteVideo);
            }
        }

        // Get layout.

        Layout layout;
        try
        {
            // If the base class throws, the error is logged and all components keep their previous
            // bounds.
            layout = getLayout(container.getWidth(), container.getHeight(), remoteVideos.size());
        }
        catch(Exception ex)
        {
            Log.error("Could not get layout.", ex);
            return;
        }

        // Lay out local video.

        Component localVideo = this.localVideo;
        if (localVideo != null)
        {
            LayoutFrame localFrame = layout.getLocalFrame();
            localVideo.setBounds(localFrame.getX()
                , localFrame.getY()
                , localFrame.getWidth()
                , localFrame.getHeight());
        }
        
        // Lay out remote videos.

        LayoutFrame[] remoteFrames = layout.getRemoteFrames();
        // Frame i goes to the i-th entry of the snapshot, which follows HashMap iteration order.
        // With peers A and B, either one may land in the first frame.
        for (int i = 0; i < remoteFrames.length; i++)
        {            
            LayoutFrame remoteFrame = remoteFrames[i];
            Component remoteVideo = remoteVideos.get(i);
            remoteVideo.setBounds(remoteFrame.getX()
                , remoteFrame.getY()
                , remoteFrame.getWidth()
                , remoteFrame.getHeight());
        }

        // Marks the container for revalidation so that the new bounds are taken up on the next
        // validate or paint.
        container.invalidate();
    }

    //
    // COMPONENT LISTENER
    //

    public void componentHidden(ComponentEvent e)
    {

    }

    public void componentMoved(ComponentEvent e)
    {

    }

    public void componentShown(ComponentEvent e)
    {

    }

    public void componentResized(ComponentEvent e)
    {
        doLayout();
    }
}
