/*
 * Shows a horizontal row built by PeopleInClubImageAdapter from the logged user's
 * getFriendsInSlide list, with a new adapter on each updateDisplay. A click on the "ADD FRIEND"
 * placeholder opens the friends search. Any other entry opens the profile screen with that user as
 * "userFriend". Each click is tracked.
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
import com.ralvetia.liveclubs.core.detail.PeopleInClubImageAdapter;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.friends.SearchForFriendsListActivity;
import com.ralvetia.liveclubs.utils.view.HorizontalListView;

/**
 * The logged user's friends of the latest check-ins in a row on the profile. A friend opens their
 * profile, the add cells the friends search.
 */
public class ProfileFriendsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Null until onCreateView runs; updateDisplay checks for that.
	 */
	private HorizontalListView friendsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_friends, container, false);
		friendsList = (HorizontalListView) view.findViewById(R.id.profileSlideFriendsList);
		friendsList.setOnItemClickListener(this);
		updateDisplay();
		return view;
	}

	/**
	 * Called by the profile on every resume, maybe before the view exists.
	 */
	public void updateDisplay() {
		if (friendsList != null) {
			// A new adapter each time, so the row shows the friends as they are at this call.
			friendsList.setAdapter(new PeopleInClubImageAdapter(getActivity(), UserFactory.getUser().getFriendsInSlide(getActivity())));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LiveClubsUser friend = (LiveClubsUser) parent.getAdapter().getItem(position);
		// Matches the placeholder id that the adapter draws as an add button. equals is called on
		// getIdLC, so every entry needs a non-null id.
		if (friend.getIdLC().equals("ADD FRIEND")) {
			startActivity(new Intent(getActivity(), SearchForFriendsListActivity.class));
			EasyTracker.getTracker().trackEvent("Click", "Añadir amigos en perfil", "", 0);
		} else {
			Intent i = new Intent(getActivity(), LiveClubsProfileActivity.class);
			// LiveClubsUser is Parcelable, since the picture screen reads it with
			// getParcelableExtra, so the whole user travels in the intent.
			i.putExtra("userFriend", friend);
			startActivity(i);
			EasyTracker.getTracker().trackEvent("Click", "Amigo en perfil", friend.getIdLC(), 0);
		}
	}
}
