/*
 * Adapts a list of LiveClubsUser to people_hlist_item views, reusing recycled views and loading
 * each picture through the shared image loader. The list is held by reference, and the adapter
 * never calls notifyDataSetChanged, so callers build a new adapter to show new contents.
 */
package com.ralvetia.liveclubs.core.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.util.List;

/**
 * Feeds a HorizontalListView of people: one picture and name each. An entry with id "ADD FRIEND"
 * (see LiveClubsUser.getFriendsInSlide) is drawn as an add button instead of a person.
 */
public class PeopleInClubImageAdapter extends BaseAdapter {

	private RalveTiaImageDownloader downloader;
	private LayoutInflater inflater;
	/**
	 * Held as given by the caller; the adapter reads it on every call and never changes it.
	 */
	private List<LiveClubsUser> people;

	public PeopleInClubImageAdapter(Context c, List<LiveClubsUser> people) {
		this.people = people;
		downloader = SCImageLoaderFactory.getLoader();
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return people.size();
	}

	@Override
	public Object getItem(int position) {
		return people.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps the previous entry's state, which is why both branches below set
		// the picture, the add label and the name.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.people_hlist_item, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.peopleImage);
		TextView add = (TextView) convertView.findViewById(R.id.peopleAdd);
		TextView name = (TextView) convertView.findViewById(R.id.peopleName);

		LiveClubsUser user = people.get(position);
		// The add placeholder carries its label in the name field and has no picture.
		if ("ADD FRIEND".equals(user.getIdLC())) {
			// The placeholder still goes through the loader, with no picture and the same
			// transparent default as people have.
			downloader.download(null, iv, android.R.color.transparent, false);
			add.setVisibility(View.VISIBLE);
			name.setText(user.getName());
		} else {
			// Real people show their username; the placeholder shows the text in its name field
			// instead.
			downloader.download(user.getImage(), iv, android.R.color.transparent, false);
			add.setVisibility(View.GONE);
			name.setText(user.getUsername());
		}
		return convertView;
	}

}
