/*
 * Hosts LiveClubsNewsFragment in the window's content view and adds it only on a fresh start.
 */
package com.ralvetia.liveclubs.core.live;

import android.os.Bundle;

import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;

/**
 * Content of the map's Live tab: shows the news feed fragment as its whole content.
 */
public class LiveClubsNewsActivity extends RalveTiaFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new LiveClubsNewsFragment()).commit();
		}
	}
}
