/*
 * Lists another user's favourite clubs once setFavourites provides them, with an empty view until
 * there are some. updateDisplay builds an ArrayAdapter only when both the view and the list exist,
 * so favourites that arrive before the view appear once onCreateView runs. A click puts a club
 * that is not yet cached into the clubs cache and flags the intent, so the detail screen removes
 * the club again when it finishes.
 */
package com.ralvetia.liveclubs.core.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;

import java.util.List;

/**
 * Another user's favourite clubs on their profile, by name. The profile sets them when the server
 * answers; a club opens its screen.
 */
public class ProfileFriendFavsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView favsList;
	/**
	 * Null until the profile calls setFavourites; the list is held by reference.
	 */
	private List<LiveClub> favs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_friend_favs, container, false);
		favsList = (ListView) view.findViewById(R.id.profileFriendFavsList);
		// The empty view shows while the adapter is missing or holds no clubs.
		favsList.setEmptyView(view.findViewById(R.id.profileFriendFavsEmpty));
		favsList.setOnItemClickListener(this);
		updateDisplay();
		return view;
	}

	public void setFavourites(List<LiveClub> favourites) {
		favs = favourites;
		updateDisplay();
	}

	/**
	 * Called by the profile on every resume, maybe before the view or the favourites exist.
	 */
	public void updateDisplay() {
		if (favsList != null && favs != null) {
			// LiveClub.toString gives the club's name.
			favsList.setAdapter(new ArrayAdapter<LiveClub>(getActivity(), android.R.layout.simple_list_item_1, favs));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// favs is the list the adapter was built from, so positions match unless setFavourites has
		// replaced it since.
		LiveClub club = favs.get(position);
		Intent i = new Intent(getActivity(), LiveClubsDetailedActivity.class);
		i.putExtra("club", club.getId());
		// A club of another city is not in the cache: it goes in only while its screen is open.
		if (!LiveClubsCacheFactory.getCache().containsClub(club.getId())) {
			LiveClubsCacheFactory.getCache().addClub(club.getId(), club);
			// LiveClubsDetailedActivity removes the club on a finishing destroy only when this
			// flag is set, so clubs that were already cached stay.
			i.putExtra("removeAfter", true);
		}
		startActivity(i);
		EasyTracker.getTracker().trackEvent("Click", "Favorito en perfil amigo", club.getId(), 0);
	}
}
