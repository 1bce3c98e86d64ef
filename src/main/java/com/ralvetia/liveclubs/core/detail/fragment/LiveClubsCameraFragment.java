/*
 * Shows a club's live camera stream when the club has an active camera. onAttach takes the club
 * from the hosting detail activity, onCreateView wires the play image, video view and spinner, and
 * onActivityCreated then decodes the club's Base64 camera address into urlCam as UTF-8 text before
 * any tap can reach the play listener. Pressing play starts the stream, and once it is prepared a
 * Runnable on the shared handler polls the position to hide the spinner. An error or a short touch
 * stops playback and shows the play image again, and onPause stops playback and cancels the
 * polling.
 */
package com.ralvetia.liveclubs.core.detail.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;

import java.io.UnsupportedEncodingException;

public class LiveClubsCameraFragment extends Fragment {
	
	/**
	 * Set in onAttach only when the host is a LiveClubsDetailedActivity; otherwise it stays null
	 * and the view keeps just the "no camera" text.
	 */
	private LiveClub club;

	/**
	 * Decoded stream address read by the play listener; stays null when the camera is inactive or
	 * decoding fails.
	 */
	private String urlCam;
	
	/**
	 * Assigned only when the camera is active, which is why onPause checks it for null.
	 */
	private VideoView cameraVideo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host of another type throws ClassCastException here, which is swallowed and leaves
		// club null.
		try {
			club = ((LiveClubsDetailedActivity)activity).getClub();
		} catch (ClassCastException e) {}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This runs after onCreateView but before any click can fire, so urlCam is ready by the
		// time play is pressed.
		if (club != null && club.isCamaraActiva()) {
			byte[] dec = Base64.decode(club.getUrlCamara(), Base64.DEFAULT);
			
			try {
				urlCam = new String(dec, "UTF8");
			} catch (UnsupportedEncodingException e) {
				Log.e("LiveClubsDetailedActivity", "Error al decodificar url de camara", e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.club_camera, container, false);
		
		TextView camOnOff = (TextView)view.findViewById(R.id.clubCamOnOff);
		// Default text, replaced just below when the club has an active camera.
		camOnOff.setText(R.string.club_no_act_cam);
		
		if (club != null && club.isCamaraActiva()) {
			camOnOff.setText(R.string.club_with_act_cam);
			
			cameraVideo = (VideoView)view.findViewById(R.id.clubVideoView);
			final ProgressBar progress = (ProgressBar)view.findViewById(R.id.clubVideoProgressBar);
			
			final ImageView play = (ImageView)view.findViewById(R.id.clubPlayImg);
			
			// Fires after the play listener has set the URI and started the video, once the stream
			// is ready.
			cameraVideo.setOnPreparedListener(new OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					
					// Polls once per second. The spinner is hidden once the position moves between
					// two ticks (e.g. 0 then 1000 ms) or playback is no longer running. A new prepare
					// replaces the previous polling.
					handler.removeCallbacks(videoPositionThread);
					videoPositionThread = new Runnable() {
				        @Override
						public void run() {
				        	try {
					            int position = cameraVideo.getCurrentPosition();

				            	// Positions are in milliseconds; a stalled stream repeats the same
				            	// value and keeps the spinner up.
				            	if ((videoPosition != position) || (!cameraVideo.isPlaying())) {
				            		progress.setVisibility(View.GONE);
				            	}
					            videoPosition = position;

					            // Re-posts itself every 1000 ms even after the spinner is hidden,
					            // until removed in onPause or on the next prepare.
					            handler.postDelayed(videoPositionThread, 1000);
				        	} catch (IllegalArgumentException ex) {
				        		Log.d("", ex.getMessage(), ex);
				        	}
				        }
					};
				     
				     handler.post(videoPositionThread);
				}
			});
			
			// Returning true marks the error as handled, so VideoView shows no error dialog of its
			// own.
			cameraVideo.setOnErrorListener(new OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
					progress.setVisibility(View.GONE);
					cameraVideo.stopPlayback();
					cameraVideo.setVisibility(View.GONE);
					play.setVisibility(View.VISIBLE);
					
					return true;
				}
			});
			
			cameraVideo.setOnTouchListener(new OnTouchListener() {
				
				private long pressTime;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// uptimeMillis is not changed by wall-clock adjustments, so the difference
						// below is a true press length.
						pressTime = SystemClock.uptimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						long diff = SystemClock.uptimeMillis() - pressTime;
						// Press at 5000 ms and release at 5300 ms gives 300, at most 20000, so
						// playback stops; a press held longer does nothing.
						if (diff <= 20000) {
							
							EasyTracker.getTracker().trackEvent("Click", "Stop video en local", club.getId(), 0);
							cameraVideo.stopPlayback();
							cameraVideo.setVisibility(View.GONE);
							play.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Consuming every event keeps the ACTION_UP coming after the ACTION_DOWN.
					return true;
				}
			});
			
			play.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					EasyTracker.getTracker().trackEvent("Click", "Play video en local", club.getId(), 0);

					play.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);

					Uri videoUri = Uri.parse(urlCam);
					
					cameraVideo.setVisibility(View.VISIBLE);
					cameraVideo.setVideoURI(videoUri);
					cameraVideo.requestFocus();
					// Starting right after setVideoURI is allowed; VideoView begins playing once
					// preparation finishes.
					cameraVideo.start();
				}
				
			});
		}
		
		return view;
	}
	
	@Override
	public void onPause() {
		if (cameraVideo != null) {
			cameraVideo.stopPlayback();
		}
		// The play button prepares the video again, and that starts the polling again.
		handler.removeCallbacks(videoPositionThread);
		super.onPause();
	}
	
    /**
     * Shared by onPrepared, the polling loop and onPause, which removes it from the handler.
     */
    protected Runnable videoPositionThread;
    /**
     * Last polled position; it is not reset when play is pressed again.
     */
    protected int videoPosition = 0;
    /**
     * Created with the fragment on the main thread, so the polling runs there and may touch views.
     */
    private final Handler handler = new Handler();
	
}
