package com.ralvetia.liveclubs.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemizedOverlay that keeps its items in the order they are added. Call doPopulate once all are
 * added. An item added without a marker gets the default one, so it can be tapped (and its
 * marker read) before a downloaded marker replaces it.
 */
public class RalveTiaItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final Drawable defaultMarker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public RalveTiaItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.defaultMarker = defaultMarker;
	}

	public void addOverlay(OverlayItem item) {
		if (item.getMarker(0) == null) {
			item.setMarker(defaultMarker);
		}
		items.add(item);
	}

	public void doPopulate() {
		populate();
	}

	@Override
	public OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
