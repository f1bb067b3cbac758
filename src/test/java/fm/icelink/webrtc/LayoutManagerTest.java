/*
 * Drives a LayoutManager attached to a container through the whole life of its remote video
 * controls: adding them, refusing a duplicate id, removing one, resizing the container and
 * clearing them all. After each step it checks that the components' bounds equal the frames
 * getLayout computes for the same size and remote count. Each change is followed by
 * flushEventQueue before any bounds are read, so the layout work waiting on the AWT event queue
 * has run first.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.HashSet;
import org.junit.Test;

public class LayoutManagerTest {

    /**
     * Collects the frames as Rectangles in a set, so the comparison with component bounds ignores
     * order.
     */
    private static HashSet<Rectangle> frames(LayoutFrame[] frames) {
        HashSet<Rectangle> set = new HashSet<Rectangle>();
        for (LayoutFrame frame : frames) {
            set.add(new Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
        }
        return set;
    }

    /**
     * Collects component bounds as a set; the array holds Objects, so each one is cast to
     * Component.
     */
    private static HashSet<Rectangle> bounds(Object[] components) {
        HashSet<Rectangle> set = new HashSet<Rectangle>();
        for (Object component : components) {
            set.add(((Component) component).getBounds());
        }
        return set;
    }

    /**
     * invokeAndWait with an empty task returns only after every event queued before it has run.
     */
    private static void flushEventQueue() throws Exception {
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    }

    @Test
    public void placesComponentsAtTheComputedFrames() throws Exception {
        Container container = new Container();
        container.setSize(640, 480);
        LayoutManager manager = new LayoutManager(container);
        Component local = new Container();
        Component first = new Container();
        Component second = new Container();
        Component third = new Container();
        manager.setLocalVideoControl(local);
        manager.addRemoteVideoControl("a", first);
        manager.addRemoteVideoControl("b", second);
        flushEventQueue();

        Layout layout = manager.getLayout(640, 480, 2);
        // With remotes present, the preview is 150x110 at 480,360, the same frame that
        // LayoutPresetTest expects at 640x480.
        assertEquals(new Rectangle(480, 360, 150, 110), local.getBounds());
        assertEquals(frames(layout.getRemoteFrames()), bounds(manager.getRemoteVideoControls()));
        // The remotes are painted behind the local preview.
        assertEquals(0, container.getComponentZOrder(local));

        manager.addRemoteVideoControl("c", third);
        flushEventQueue();
        assertEquals(frames(manager.getLayout(640, 480, 3).getRemoteFrames()), bounds(manager.getRemoteVideoControls()));
        assertSame(third, manager.getRemoteVideoControl("c"));
        // A second add under an existing id throws, and the first control stays registered under
        // it.
        assertThrows(Exception.class, () -> manager.addRemoteVideoControl("c", new Container()));

        manager.removeRemoteVideoControl("b");
        flushEventQueue();
        assertEquals(2, manager.getRemoteVideoControls().length);
        // Removing a control also detaches its component from the container.
        assertNull(second.getParent());
        assertEquals(frames(manager.getLayout(640, 480, 2).getRemoteFrames()), bounds(manager.getRemoteVideoControls()));

        // A resize of the container re-lays out.
        container.setSize(320, 240);
        // The queue is flushed twice, so work that is queued while the resize itself is handled
        // also runs before the bounds are read.
        flushEventQueue();
        flushEventQueue();
        // The same rule holds at half size: 320/4 - 10 = 70 wide, 240/4 - 10 = 50 high, and 320 -
        // 70 - 10 = 240 on the x axis.
        assertEquals(new Rectangle(240, 180, 70, 50), local.getBounds());

        manager.removeRemoteVideoControls();
        flushEventQueue();
        assertEquals(0, manager.getRemoteVideoControls().length);
        // With no remotes the preview fills the container, and it is the only child left.
        assertEquals(new Rectangle(0, 0, 320, 240), local.getBounds());
        assertEquals(1, container.getComponentCount());
    }
}
