package com.ralvetia.liveclubs.utils.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews. Call it on the main thread; the download runs in the
 * background. A view asked for several URLs (a recycled row) shows only the last one asked. A null
 * or bad URL leaves the placeholder.
 */
public class RalveTiaImageDownloader {

	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 15000;

	/* downloaded bitmaps by URL, up to 4 MB */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/* the URL last asked for each view */
	private final Map<ImageView, String> lastUrls = new WeakHashMap<ImageView, String>();

	/**
	 * Leaves the view as it is until the image arrives, and does not keep the image in the cache.
	 */
	public void download(String url, ImageView view) {
		download(url, view, 0, false);
	}

	/**
	 * @param placeholder resource shown at once until the image arrives; 0 leaves the view as it is
	 * @param cache whether the downloaded image is kept in the memory cache. An image already in
	 * 			the cache is shown either way.
	 */
	public void download(final String url, final ImageView view, int placeholder, final boolean cache) {
		lastUrls.put(view, url);
		Bitmap cached = url != null ? this.cache.get(url) : null;
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholder != 0) view.setImageResource(placeholder);
		if (url == null) return;

		new RalveTiaAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return fetch(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) return;
				if (cache) RalveTiaImageDownloader.this.cache.put(url, bitmap);
				if (url.equals(lastUrls.get(view))) view.setImageBitmap(bitmap);
			}
		}.execute();
	}

	/**
	 * Downloads and decodes an image; null when the URL is bad or the data is not an image. Call it
	 * off the main thread.
	 */
	public static Bitmap fetch(String url) {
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
			Log.w("RalveTiaImageDownloader", "Could not load " + url, e);
			return null;
		}
	}
}
