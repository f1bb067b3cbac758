/*
 * Android video renderer that turns each frame into an ARGB_8888 bitmap and shows it in an
 * ImageView created for the given Activity. getControl returns that ImageView for placing in a
 * layout.
 */
package fm.icelink.webrtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class ImageViewVideoRenderProvider extends VideoRenderProvider {

	private Activity _activity;

	private ImageView _imageView;

	public ImageViewVideoRenderProvider(Activity activity) {
		super();
		_activity = activity;
		_imageView = new ImageView(_activity);
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public void initialize(VideoRenderInitializeArgs renderArgs) {}

	public void render(final VideoBuffer frame) {
		Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		// copyPixelsFromBuffer needs at least width*height*4 bytes in the plane's data; a shorter
		// buffer throws.
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getPlane().getData()));
		final Bitmap finalBitmap = bitmap;
		if (finalBitmap != null) {
			// The ImageView may only be changed on the UI thread, so the bitmap is posted there
			// instead of being set from the render caller's thread.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_imageView.setImageBitmap(finalBitmap);
				}
			});
		}
	}

	public void destroy() {}

	public Object getControl() {
		return _imageView;
	}
}
