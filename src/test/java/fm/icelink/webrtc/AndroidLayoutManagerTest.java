/*
 * Checks that AndroidLayoutManager puts each view at the frame its own getLayout computes for the
 * container size and remote count, as remotes are added and removed and as the container is
 * resized. Rectangles are compared as sets, so the test does not depend on which remote gets which
 * frame. The main looper is idled after each change so that pending layout work has run.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLayoutManagerTest {

    /**
     * The rectangle comes from the view's position and its layout-param width and height, not its
     * measured size.
     */
    private static Rect placed(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int x = (int) view.getX();
        int y = (int) view.getY();
        return new Rect(x, y, x + params.width, y + params.height);
    }

    private static HashSet<Rect> frames(LayoutFrame[] frames) {
        HashSet<Rect> set = new HashSet<Rect>();
        for (LayoutFrame frame : frames) {
            set.add(new Rect(frame.getX(), frame.getY(), frame.getX() + frame.getWidth(), frame.getY() + frame.getHeight()));
        }
        return set;
    }

    private static HashSet<Rect> placed(Object[] views) {
        HashSet<Rect> set = new HashSet<Rect>();
        for (Object view : views) {
            set.add(placed((View) view));
        }
        return set;
    }

    @Test
    public void placesViewsAtTheComputedFrames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        // The container gets a fixed 300x200 size, the same numbers later passed to getLayout.
        root.addView(container, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(root);
        // Idling the main looper runs the pending attach and layout work before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        AndroidLayoutManager manager = new AndroidLayoutManager(container);
        final ArrayList<LayoutArgs> layouts = new ArrayList<LayoutArgs>();
        manager.setOnLayout(new fm.SingleAction<LayoutArgs>() {
            public void invoke(LayoutArgs e) {
                layouts.add(e);
            }
        });
        View local = new View(activity);
        manager.setLocalVideoControl(local);
        manager.addRemoteVideoControl("a", new View(activity));
        manager.addRemoteVideoControl("b", new View(activity));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected frames come from getLayout with the container size and two remotes.
        Layout two = manager.getLayout(300, 200, 2);
        assertEquals(frames(new LayoutFrame[] { two.getLocalFrame() }), placed(new Object[] { local }));
        assertEquals(frames(two.getRemoteFrames()), placed(manager.getRemoteVideoControls()));
        // inner is the group the manager placed the local view in; the child-order checks below
        // use it.
        ViewGroup inner = (ViewGroup) local.getParent();
        // The local view is in front.
        assertSame(local, inner.getChildAt(inner.getChildCount() - 1));

        View third = new View(activity);
        manager.addRemoteVideoControl("c", third);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(third, manager.getRemoteVideoControl("c"));
        assertEquals(frames(manager.getLayout(300, 200, 3).getRemoteFrames()), placed(manager.getRemoteVideoControls()));
        assertSame(local, inner.getChildAt(inner.getChildCount() - 1));
        assertEquals(3, layouts.get(layouts.size() - 1).getRemoteCount());

        manager.removeRemoteVideoControl("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getRemoteVideoControls().length);
        // Three children remain, two remote views and the local one, so the removed view has left
        // the group.
        assertEquals(3, inner.getChildCount());
        assertEquals(frames(manager.getLayout(300, 200, 2).getRemoteFrames()), placed(manager.getRemoteVideoControls()));

        // A resize of the container re-lays out.
        container.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frames(new LayoutFrame[] { manager.getLayout(200, 100, 2).getLocalFrame() }), placed(new Object[] { local }));
        // The last onLayout call carries the new width, which shows the resize triggered a layout.
        assertEquals(200, layouts.get(layouts.size() - 1).getLayoutWidth());

        manager.removeRemoteVideoControls();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getRemoteVideoControls().length);
        // With no remotes left, the local view fills the whole 200x100 container.
        assertEquals(new Rect(0, 0, 200, 100), placed(local));
    }
}
