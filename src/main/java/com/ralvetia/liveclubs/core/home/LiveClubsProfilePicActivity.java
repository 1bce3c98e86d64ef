/*
 * Reads a parcelled user from the intent, shows the username in the top bar, and hands the user's
 * picture to a zoomable gallery image view; the back button finishes the screen. The static
 * activity field is set only while the screen is in front.
 */
package com.ralvetia.liveclubs.core.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.utils.view.RalveTiaGalleryImageView;

/**
 * Shows the picture of the user passed in the "LC_USER" extra at full size, with zoom.
 */
public class LiveClubsProfilePicActivity extends TrackedActivity {

	public static LiveClubsProfilePicActivity activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_pic);

		// Callers must pass this extra, because user is dereferenced on the next line.
		LiveClubsUser user = getIntent().getParcelableExtra("LC_USER");
		((TextView) findViewById(R.id.backTopBarTitle)).setText(user.getUsername());
		Button back = (Button) findViewById(R.id.backTopBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		RalveTiaGalleryImageView picture = (RalveTiaGalleryImageView) findViewById(R.id.profilePicImage);
		// The view loads the picture itself from the user's image value.
		picture.download(user.getImage());
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		activity = null;
		super.onPause();
	}
}
