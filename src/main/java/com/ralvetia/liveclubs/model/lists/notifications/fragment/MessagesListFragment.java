/*
 * Shows the user's conversations as a list, newest first, reloading them from stored notifications
 * on every resume and on each call to updateState. GetConversationsTask loads the notifications
 * into the static pending field off the UI thread, sorts them with comp and marks the messages
 * read. It then refills list, which MessagesListAdapter wraps directly. Tapping a row opens the
 * conversation screen for that friend. The long-press menu deletes one conversation or all of them
 * from both list and pending, then saves pending on a new thread. pending is set only by the task,
 * so the menu actions depend on a load having finished first.
 */
package com.ralvetia.liveclubs.model.lists.notifications.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesListFragment extends ListFragment {

	/**
	 * Tags the items this fragment adds to the context menu, so onContextItemSelected acts only on
	 * its own items and not on those of other fragments.
	 */
	private static final int FRAGMENT_GROUP_ID = 1;
	private RalveTiaImageDownloader downloader;
	protected MessagesListAdapter mAdapter;
	/**
	 * The adapter's backing list: changing its contents and then calling notifyDataSetChanged is
	 * how every update reaches the screen, so it is refilled in place and never reassigned.
	 */
	protected List<LiveClubsNotification> list;
	/**
	 * Set when the menu opens and read when an item is chosen, so it always refers to the row that
	 * was long-pressed.
	 */
	private int clickedPos;
	/**
	 * Static, so every instance of the fragment shares the last loaded notifications; it is
	 * written only in GetConversationsTask.doInBackground.
	 */
	private static PendingNotifications pending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		downloader = SCImageLoaderFactory.getLoader();
		list = new ArrayList<LiveClubsNotification>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter keeps this same list object, which is why the task and the delete actions
		// edit list rather than the adapter.
		mAdapter = new MessagesListAdapter(getActivity(), list);
		setListAdapter(mAdapter);

		// Without this registration, a long press never calls onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on each resume shows changes made while another screen was open, such as the
		// read state after returning from a conversation.
		new GetConversationsTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.msgs_list, container, false);
	}

	public void updateState() {
		new GetConversationsTask().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LiveClubsNotification notif = list.get(position);
		Intent intent = new Intent(getActivity(),
				LiveClubsConversationActivity.class);

		intent.putExtra("idFriend", notif.getIdFriend());
		intent.putExtra("nameFriend", notif.getNombre());
		intent.putExtra("urlFriend", notif.getUrl());

		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Item ids 0 and 1 must match the switch cases in onContextItemSelected.
		menu.add(FRAGMENT_GROUP_ID, 0, 0, R.string.delete);
		menu.add(FRAGMENT_GROUP_ID, 1, 0, R.string.delete_all);

		// The cast holds because the menu is registered on the ListView, which supplies
		// AdapterContextMenuInfo with the row position.
		this.clickedPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		Log.d("POSITION CLICKED", Integer.toString(clickedPos));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == FRAGMENT_GROUP_ID) {
			switch (item.getItemId()) {
			case 0:

				// The id is read before the removal, because afterwards clickedPos points at the
				// next row.
				String idFriend = this.list.get(this.clickedPos).getIdFriend();

				this.list.remove(this.clickedPos);
				// Conversations are removed from pending by friend id, so the deletion is kept
				// when pending is saved.
				pending.getMessages().remove(idFriend);
				mAdapter.notifyDataSetChanged();

				// The save runs off the UI thread, with the context taken here: the screen may be
				// left before the thread runs.
				final Context app = getActivity().getApplicationContext();
				new Thread() {
					public void run() {
						LaunchUtils.saveNotifications(app, pending);
					};
				}.start();

				break;

			case 1:

				this.list.clear();
				pending.getMessages().clear();
				mAdapter.notifyDataSetChanged();

				final Context appContext = getActivity().getApplicationContext();
				new Thread() {
					public void run() {
						LaunchUtils.saveNotifications(appContext, pending);
					};
				}.start();

				break;

			}
		}

		// super is called even for handled items, so the returned value is whatever super gives
		// back.
		return super.onContextItemSelected(item);
	}

	/**
	 * Orders newest first: by "dd/MM/yyyy" day descending, then by "HH:mm" hour descending, then
	 * by name ascending, ignoring case. For example, 02/03/2014 sorts before 01/03/2014, and on
	 * the same day 22:10 sorts before 09:00. A null item or null day makes the two items compare
	 * as equal.
	 */
	private final Comparator<LiveClubsNotification> comp = new Comparator<LiveClubsNotification>() {
		@Override
		public int compare(LiveClubsNotification lhs, LiveClubsNotification rhs) {
			
			int comp = 0;
			
			if(lhs != null && rhs != null && lhs.getDia() != null && rhs.getDia() != null){
				
				SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                
				try {
					
					Date dateLhs = dayFormat.parse(lhs.getDia());
					Date dateRhs = dayFormat.parse(rhs.getDia());
					
				    comp = dateRhs.compareTo(dateLhs);
				    
				} catch (ParseException e) {
					Log.e("MESSAGES", "Error parsing date", e);
				}
				
				// Reached when the days match or either day failed to parse, which leaves comp at
				// 0.
				if(comp == 0){
					
					if(lhs.getHora() != null && rhs.getHora() != null){
						
						SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        
						try{
							
							Date dateLhs = hourFormat.parse(lhs.getHora());
							Date dateRhs = hourFormat.parse(rhs.getHora());
							
						    comp = dateRhs.compareTo(dateLhs);
						    
						} catch (ParseException e) {
							Log.e("MESSAGES", "Error parsing date", e);
						}
					}
					
					if(comp == 0){
						comp = lhs.getNombre().compareToIgnoreCase(rhs.getNombre());
					}
				}
			}
			
			return comp;
		}
	};
	
	private class GetConversationsTask extends
			RalveTiaAsyncTask<Void, Void, List<LiveClubsNotification>> {

		// Taken when the task is made, as the screen may be left while it runs.
		private final Context context = getActivity().getApplicationContext();

		@Override
		protected List<LiveClubsNotification> doInBackground(Void... params) {

			pending = LaunchUtils.loadNotifications(context);

			List<LiveClubsNotification> lista = pending.getConversAsList();
			
			// Sorting runs in the background with the list that is returned, so the UI thread only
			// copies the finished order.
			Collections.sort(lista, comp);
			
			pending.readMsgs(context);
			
			return lista;
		}

		@Override
		protected void onPostExecute(List<LiveClubsNotification> lista) {

			// Refilled in place because the adapter holds this list.
			if (lista != null) {
				list.clear();
				list.addAll(lista);
				mAdapter.notifyDataSetChanged();
			}

		}

	}

	public class MessagesListAdapter extends ArrayAdapter<LiveClubsNotification> {

		private Context context;
		private LayoutInflater inflater;

		public MessagesListAdapter(Context c, List<LiveClubsNotification> lista) {
			super(c, R.layout.msgs_list_item, lista);
			this.context = c;
			this.inflater = (LayoutInflater) context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Tracker to avoid slow list
			ViewHolder holder;

			// A new row is inflated and its views are looked up only once; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {

				row = inflater.inflate(R.layout.msgs_list_item, null);

				holder = new ViewHolder();
				holder.iv = (ImageView) row.findViewById(R.id.msgTypeIcon);
				holder.desc = (TextView) row.findViewById(R.id.msgTitle);
				holder.msg = (TextView) row.findViewById(R.id.msgText);
				holder.time = (TextView) row.findViewById(R.id.msgHours);

				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}

			LiveClubsNotification nt = getItem(position);

			if (nt != null) {

				// Without a URL the icon is set to transparent, so a recycled row does not keep
				// the previous friend's picture.
				if (nt.getUrl() == null) {
					holder.iv.setImageResource(android.R.color.transparent);
				} else {
					downloader.download(nt.getUrl(), holder.iv,
							android.R.color.transparent, true);
				}

				holder.desc.setText(nt.getNombre());
				// Both branches set the typeface, because a recycled row may still carry bold text
				// from an unread conversation.
				if (!nt.isRead())
					holder.msg.setTypeface(null, Typeface.BOLD);
				else
					holder.msg.setTypeface(null, Typeface.NORMAL);

				holder.msg.setText(nt.getTitle());
				// Adds an "h" to the hour, so "21:30" is shown as "21:30h".
				holder.time.setText(new StringBuilder(String.valueOf(nt.getHora())).append("h")
						.toString());
			}

			return row;
		}
	}

	private static class ViewHolder {
		public ImageView iv;
		public TextView desc;
		public TextView msg;
		public TextView time;
	}
}
