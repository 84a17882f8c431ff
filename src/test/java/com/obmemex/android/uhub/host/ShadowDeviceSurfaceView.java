package com.obmemex.android.uhub.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Host: a SurfaceView gets its surface as on a device. Once the view is attached and laid out the
 * holder's callbacks hear surfaceCreated and surfaceChanged with the view's size, and lockCanvas
 * gives a canvas backed by a bitmap of that size (the last posted frame is kept for screenshots).
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowView {

	private final DeviceHolder holder = new DeviceHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int w = realView.getWidth(), h = realView.getHeight();
				if (w > 0 && h > 0 && (holder.frame == null || holder.frame.getWidth() != w || holder.frame.getHeight() != h)) {
					boolean created = holder.frame != null;
					holder.frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
						if (!created) {
							c.surfaceCreated(holder);
						}
						c.surfaceChanged(holder, holder.format, w, h);
					}
				}
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (holder.frame != null) {
			for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
				c.surfaceDestroyed(holder);
			}
		}
	}

	/** The surface's last posted frame, or null before the surface exists. */
	public Bitmap frame() {
		return holder.frame;
	}

	static class DeviceHolder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<>();
		Bitmap frame;
		int format = android.graphics.PixelFormat.OPAQUE;

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { this.format = format; }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return frame == null ? null : new Canvas(frame); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
		@Override public Surface getSurface() { return null; }
	}
}
