package com.ralvetia.liveclubs.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

/**
 * Loads a map item's marker from a URL in the background. The image gets its bottom centre on the
 * item's point and the map is redrawn. Until it arrives, or if the URL is bad, the item keeps the
 * marker it has.
 */
public class RalveTiaOverlayItemDownloader {

	public void download(final String url, final OverlayItem item, final MapView map) {
		new RalveTiaAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return RalveTiaImageDownloader.fetch(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) return;
				Drawable d = new BitmapDrawable(map.getResources(), bitmap);
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
						d.getIntrinsicWidth() / 2, 0);
				item.setMarker(d);
				map.postInvalidate();
			}
		}.execute();
	}
}
