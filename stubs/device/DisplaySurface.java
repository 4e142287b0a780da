/*
 * Stand-in for the device's display surface, not part of the app. Robolectric's own SurfaceView
 * holder gives no canvas and never calls the surface callbacks; this one gives a canvas on a
 * bitmap of the view's laid-out size, calls surfaceCreated and surfaceChanged once the view is
 * laid out (and again when its size changes), and surfaceDestroyed when it leaves the window.
 * robolectric.properties installs it; the start and the tests share it.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();
	private boolean attached;
	private Bitmap bitmap;

	/** What the surface shows, or null while there is no surface. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		attached = true;
		updateSurface();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
		if (bitmap != null) {
			bitmap = null;
			for (SurfaceHolder.Callback c : holder.callbacks()) {
				c.surfaceDestroyed(holder);
			}
		}
	}

	/** SurfaceView calls this when its frame or visibility changes. */
	@Implementation
	protected void updateSurface() {
		int w = view.getWidth();
		int h = view.getHeight();
		if (!attached || w <= 0 || h <= 0
				|| (bitmap != null && bitmap.getWidth() == w && bitmap.getHeight() == h)) {
			return;
		}
		boolean created = bitmap == null;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (created) {
			for (SurfaceHolder.Callback c : holder.callbacks()) {
				c.surfaceCreated(holder);
			}
		}
		for (SurfaceHolder.Callback c : holder.callbacks()) {
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		}
	}

	private class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<>();

		List<Callback> callbacks() {
			return new ArrayList<>(callbacks);
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		/**
		 * Always false here, while Android's holder returns true during surfaceCreated callbacks.
		 */
		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		/**
		 * Ignored: the bitmap always follows the view's laid-out size, while Android sizes the
		 * surface to the fixed size.
		 */
		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			// Null here, unlike Android, which returns the view's Surface.
			return null;
		}
	}
}
