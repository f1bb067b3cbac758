/*
 * Holds the local frame and the remote frames of a layout; the defaults and setters replace null
 * with a zero frame or an empty array, so neither getter returns null.
 */
package fm.icelink.webrtc;

public class Layout {

	private LayoutFrame __localFrame = new LayoutFrame(0, 0, 0, 0);
	public LayoutFrame getLocalFrame() { return __localFrame; }

	private LayoutFrame[] __remoteFrames = new LayoutFrame[]{};
	/**
	 * Returns the stored array itself, so changes made through it change this layout.
	 */
	public LayoutFrame[] getRemoteFrames() { return __remoteFrames; }

	public void setLocalFrame(LayoutFrame value) {
		if(value == null) __localFrame = new LayoutFrame(0, 0, 0, 0);
		else __localFrame = value;
	}

	public void setRemoteFrames(LayoutFrame[] value) {
		if(value == null) __remoteFrames = new LayoutFrame[]{};
		else __remoteFrames = value;
	}

}
