/*
 * Shows a string array of tutorial texts one at a time in a single TextView, and each Next click
 * moves to the following text. On the last text the button's label changes, and one more click
 * finishes the screen. When the "firstTime" extra is true, the map opens first. The static
 * activity field is the only state other code can see.
 */
package com.ralvetia.liveclubs.beta;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;

/**
 * Pages that tell what the app does, one text each, with a Next button. The splash opens it with
 * firstTime after a new registration; then the last page goes on to the map, otherwise it only
 * finishes.
 */
public class LiveClubsTutorialActivity extends TrackedActivity {

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static LiveClubsTutorialActivity activity = null;

	private String[] pages;
	/**
	 * Index into pages of the text being shown. It starts at 0 and only grows, up to pages.length
	 * - 1. It is not saved, so a recreated screen starts again from the first text.
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		// The array must hold at least one text, because pages[0] is shown at once. With exactly
		// one text the button keeps its label, and the first click ends the tutorial.
		pages = getResources().getStringArray(R.array.tutorial_pages);
		final TextView text = (TextView) findViewById(R.id.tutorialText);
		final Button next = (Button) findViewById(R.id.tutorialNext);
		text.setText(pages[page]);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example with three texts: the clicks move page from 0 to 1 and then to 2, the
				// second click also switches the label, and the third click takes the else branch.
				if (page < pages.length - 1) {
					page++;
					text.setText(pages[page]);
					// The last page's button ends the tutorial
					if (page == pages.length - 1) {
						next.setText(R.string.tutorial_start);
					}
				} else {
					// The extra defaults to false, so a tutorial opened from anywhere else only
					// finishes back to the screen that opened it.
					if (getIntent().getBooleanExtra("firstTime", false)) {
						startActivity(new Intent(LiveClubsTutorialActivity.this, LiveClubsMapActivity.class));
					}
					finish();
				}
			}
		});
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
