package com.ralvetia.liveclubs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a map item's marker from a URL in the background. The image gets its bottom centre on the
 * item's point and the map is redrawn. Until it arrives, or if the URL is bad, the item keeps the
 * marker it has.
 */
public class RalveTiaOverlayItemDownloader {

	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 15000;

	public void download(final String url, final OverlayItem item, final MapView map) {
		new RalveTiaAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(SOCKET_TIMEOUT);
					try {
						InputStream in = connection.getInputStream();
						// decodeStream gives null when the data is not an image.
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						return bitmap;
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					Log.w("RalveTiaOverlayItemDownloader", "Could not load " + url, e);
					return null;
				}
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
