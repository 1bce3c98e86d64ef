/*
 * Displays one remote image in a RalveTiaTouchImageView, with a centered indeterminate spinner
 * until the download ends. download(url) hands the url to a DownloadBitmapTask. The task fetches
 * the url over HTTP with a new client on each call and decodes the body into a bitmap.
 * onPostExecute then shows the image view and hides the spinner whether or not a bitmap came back.
 */
package com.ralvetia.liveclubs.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RalveTiaGalleryImageView extends RelativeLayout{

	protected Context context;
	protected RalveTiaTouchImageView imageView;
	protected ProgressBar progressBar;
	
	public RalveTiaGalleryImageView(Context ctx) {
		super(ctx);
		this.context = ctx;
		init();
	}
	
	public RalveTiaGalleryImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.context = ctx;
		init();
	}
	
	/**
	 * Both constructors call this after setting context, because the child views are built with
	 * it. The image starts hidden behind the spinner.
	 */
	protected void init() {
		imageView = new RalveTiaTouchImageView(context);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageLayoutParams);
		addView(imageView);
		imageView.setVisibility(GONE);
		
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressLayoutParams);
		progressBar.setIndeterminate(true);
		addView(progressBar);
	}
	
	public RalveTiaTouchImageView getImageView() {
		return imageView;
	}
	
	/**
	 * Each call starts a separate task, and each finished task replaces the bitmap shown.
	 */
	public void download(String url) {
		new DownloadBitmapTask().execute(url);
	}
	
	public class DownloadBitmapTask extends RalveTiaAsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... strings) {
			Bitmap bitmapToReturn = null;
			
			final String url = strings[0];
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);
			
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status leaves the result null.
				if (statusCode != HttpStatus.SC_OK) {
					Log.w("RalveTiaGalleryImage", "Error " + statusCode + " while retrieving bitmap from " + url);
				} else {
	
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent();
							bitmapToReturn = BitmapFactory.decodeStream(inputStream);
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							// Consuming the entity after closing the stream finishes reading the
							// response body.
							entity.consumeContent();
						}
					}
				}
			} catch (IOException | IllegalStateException e) {
				// Aborting the request drops its connection; the result stays null or holds
				// whatever was decoded before the failure.
				getRequest.abort();	
			} catch (Exception e) {
				getRequest.abort();
			} 
			// The client's connections are released in every case.
			client.getConnectionManager().shutdown();
			
			return bitmapToReturn;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// On failure result is null, so the image view is shown empty and the spinner is still
			// hidden.
			imageView.setImageBitmap(result);
			imageView.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
		}
	}
}
