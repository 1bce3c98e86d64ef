/*
 * Inflates a horizontal row of favourite clubs and builds a new FavsListImageAdapter each time
 * updateDisplay is called, from onCreateView and from the profile. Item clicks read the club from
 * the adapter: the "ADD FAV" entry opens the contents list, and any other club opens its detail
 * screen by id. The title opens the favourites list, and each item click is tracked.
 */
package com.ralvetia.liveclubs.core.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.favourites.FavsListImageAdapter;
import com.ralvetia.liveclubs.model.lists.favourites.LiveClubsFavouritesList;
import com.ralvetia.liveclubs.utils.view.HorizontalListView;

/**
 * The logged user's favourite clubs in a row on the profile. A club opens its screen, the add
 * cell the clubs list, where the user picks the club to add, and the row's title the favourites
 * list, where they are deleted.
 */
public class ProfileFavsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Null until onCreateView runs; updateDisplay checks for that.
	 */
	private HorizontalListView favsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_favs, container, false);
		favsList = (HorizontalListView) view.findViewById(R.id.profileFavsList);
		favsList.setOnItemClickListener(this);
		view.findViewById(R.id.profileFavsTitle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LiveClubsFavouritesList.class));
			}
		});
		updateDisplay();
		return view;
	}

	/**
	 * Called by the profile on every resume, maybe before the view exists.
	 */
	public void updateDisplay() {
		if (favsList != null) {
			// The adapter reads the favourites once, so a new one shows the current ones.
			favsList.setAdapter(new FavsListImageAdapter(getActivity()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LiveClub club = (LiveClub) parent.getAdapter().getItem(position);
		// The add cell is a LiveClub whose id is "ADD FAV", so no real club may use that id.
		if (club.getId().equals("ADD FAV")) {
			startActivity(new Intent(getActivity(), LiveClubsContentsListActivity.class).putExtra("idOption", 0));
			EasyTracker.getTracker().trackEvent("Click", "Añadir favorito en perfil", "", 0);
		} else {
			Intent i = new Intent(getActivity(), LiveClubsDetailedActivity.class);
			// The detail screen looks this id up in the clubs cache and finishes if the club is
			// not there.
			i.putExtra("club", club.getId());
			startActivity(i);
			EasyTracker.getTracker().trackEvent("Click", "Favorito en perfil", club.getId(), 0);
		}
	}
}
