/*
 * Stand-in for Google Maps v1 for Android (com.google.android.maps), which no registry here
 * serves: just the members this app calls; no tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each item's marker (or the default one) at the item's point; a marker without bounds is
 * bound bottom-centre on the point. A tap inside a marker's bounds calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
				d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Takes the items from createItem, from 0 to size() - 1.
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Draws in list order; the library's default order is north to south.
	 */
	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * The shadow flag is ignored; the library draws marker shadows in the shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(getIndexToDraw(i));
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point t = mapView.getProjection().toPixels(tapped, new Point());
		Point p = new Point();
		// The marker drawn last is on top, so it is tried first.
		for (int i = items.size() - 1; i >= 0; i--) {
			int index = getIndexToDraw(i);
			Item item = items.get(index);
			mapView.getProjection().toPixels(item.getPoint(), p);
			if (markerOf(item).getBounds().contains(t.x - p.x, t.y - p.y)) {
				return onTap(index);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		if (marker == null) {
			marker = defaultMarker;
		}
		if (marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return marker;
	}
}
