/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its overlays over an empty background, lays its child views out at their projected
 * points and hands touches to its overlays: a touch-up is a tap at that point.
 */
public class MapView extends ViewGroup {
	private static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
			invalidate();
		}
	};

	/**
	 * A child view placed at a point of the map, aligned on it as alignment says.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		private final GeoPoint point;
		private final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	/**
	 * Takes any Context and reads no apiKey; the library's throws outside a MapActivity or without
	 * a key.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Fixed here; the library returns the highest level available at the map centre.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * The stand-in shows no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Called by MapController, from any thread: the new place is laid out on the main thread.
	 */
	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(1, Math.min(zoomLevel, MAX_ZOOM));
		post(relayout);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			projection.toPixels(lp.point, p);
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(p.x, p.y, p.x, p.y), frame);
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * One pass with shadow false; the library draws every overlay twice, shadow pass first.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * No drag or pinch moves the map here, unlike the library.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
