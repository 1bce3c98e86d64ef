/*
 * Shows the message thread with one friend, named by the "idFriend" extra, and sends new messages
 * to that friend. onCreate wires the views and starts LoadConversationTask, which loads the stored
 * notifications into the static pending and copies this friend's thread into list, the list the
 * adapter draws. prepareSharing builds a JSON body and posts it on a worker thread, passing
 * handler and MSG_SENT to the client. ConversationHandler then reads the reply; on "OK" it appends
 * the message to list, stores list under the friend's id in a freshly loaded pending, and saves
 * pending. Tapping a row opens the club detail screen, fetching the club with GetClubTask first
 * when the cache lacks it.
 */
package com.ralvetia.liveclubs.model.lists.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClubsConversationActivity extends TrackedListActivity {

	/**
	 * Key of this thread in PendingNotifications messages, and the destUserId of every message
	 * sent from here.
	 */
	public String id;
	private String nombre, url;
	/**
	 * Backing list of mAdapter; it is only cleared and refilled in place, so the adapter always
	 * holds this same object.
	 */
	private List<LiveClubsNotification> list;
	private SharedPreferences mPrefs;
	private RalveTiaImageDownloader downloader;
	private EditText input;
	/** The text of the message last sent, stored when its reply comes. */
	private String sentText;
	protected ConversationListAdapter mAdapter;
	private RestClient client;
	private CustomProgressDialog progressDialog;
	private ConversationHandler handler;
	/**
	 * Shared by LoadConversationTask and ConversationHandler, and reassigned on every load and
	 * every successful send.
	 */
	static PendingNotifications pending; 
	
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
	 * foreground.
	 */
	public static LiveClubsConversationActivity activity = null;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.hold, R.anim.hold);
		setContentView(R.layout.conversation_list);

		id = getIntent().getStringExtra("idFriend");
		// finish() does not end onCreate, so the else branch is what skips the setup when no
		// friend id was passed.
		if (id == null) finish();
		
		else{
			mPrefs = getSharedPreferences("SESSION",0);
			nombre = getIntent().getStringExtra("nameFriend");
			url = getIntent().getStringExtra("urlFriend");
			
			list = new ArrayList<LiveClubsNotification>();
			downloader = SCImageLoaderFactory.getLoader();
			progressDialog = new CustomProgressDialog(this);

			mAdapter = new ConversationListAdapter(this, list);
			setListAdapter(mAdapter);

			client = RestClient.RestClientFactory.getClient(this);
			handler = new ConversationHandler(this);

			input = (EditText) findViewById(R.id.enter_message);
			Button send = (Button) findViewById(R.id.send_message);
			send.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Only a completely empty field is refused; a field holding only spaces is
					// still sent.
					if (input.getText().toString().equals("")) Toast.makeText(LiveClubsConversationActivity.this, R.string.message_null , Toast.LENGTH_SHORT).show();
					else prepareSharing();
				}
			});

			TextView title = (TextView) findViewById(R.id.backTopBarTitle);
			title.setVisibility(View.VISIBLE);
			title.setText(nombre);
			Button back = (Button) findViewById(R.id.backTopBtn);
			back.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onBackPressed();
				}
			});

			ImageView senderImg = (ImageView) findViewById(R.id.icon_sender);
			downloader.download(UserFactory.getUser().getImage(), senderImg, android.R.color.transparent, true);

			new LoadConversationTask().execute();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		activity = this;
	}
	
	@Override
	public void onPause(){
		activity = null;
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		// Rows with a null id, or with the user's own getIdLC() (the ones getItemViewType draws as
		// the user's own bubbles), open nothing.
		String idClub = list.get(position).getId();
		if (idClub != null && !(UserFactory.getUser().getIdLC().equals(idClub))){
			// A cached club opens at once; otherwise GetClubTask fetches it, caches it and opens
			// the screen with "removeAfter".
			if (LiveClubsCacheFactory.getCache().containsClub(idClub)){
				Intent i = new Intent(this, LiveClubsDetailedActivity.class);
				i.putExtra("club", idClub);
				startActivity(i);
			} else new GetClubTask().execute(idClub);
		}
	}


	public void notifyConversation(final PendingNotifications pending){
		// Read on the calling thread; only the swap into list runs on the UI thread, as the
		// adapter requires.
		final List<LiveClubsNotification> lista = pending.getConversation(id);

		runOnUiThread(new Runnable() {
			public void run() {
				list.clear();
				list.addAll(lista);
				mAdapter.notifyDataSetChanged();
				scrollToBottom();
			}
		});
	}

	private void scrollToBottom() {
		getListView().post(new Runnable() {
			public void run() {
				// Posted to the list view so it runs only after the view has taken in the data
				// change, landing on the newest message.
				getListView().setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	protected void prepareSharing() {

		boolean isChecked = false;
		// The user counts as checked in when getLastCheck() is neither null nor empty.
		if ((UserFactory.getUser().getLastCheck() != null) && !UserFactory.getUser().getLastCheck().equals("")) isChecked = true;

		String msg;
		// The text is prefixed with the sender's name and, when checked in, notif_in plus the club
		// name, then "||| "; e.g. user "u1", not checked in, typing "hi" gives "u1||| hi".
		if (isChecked)msg = UserFactory.getUser().getUsername() + " " + getString(R.string.notif_in) + " " + LiveClubsCacheFactory.getCache().getClub(UserFactory.getUser().getLastCheck()).getName() + "||| " + input.getText().toString();
		else msg = UserFactory.getUser().getUsername() + "||| " + input.getText().toString();

		// The text sent is what the reply stores, whatever the field holds by then.
		sentText = input.getText().toString();
		JSONObject sharing = new JSONObject();
		try {
			sharing.put("tokenLC", mPrefs.getString("tokenLC", null));
			sharing.put("installation", Installation.id(this));
			sharing.put("mensaje", msg);
			sharing.put("destUserId", id);
			sharing.put("tipo", "Local");
			// The club id is sent only with a check-in, matching the club name put into msg.
			if (isChecked)sharing.put("id", UserFactory.getUser().getLastCheck());
		} catch (JSONException e) {
			Log.e("", "Error al montar el json mensaje push", e);
		}

		// The shared client is reset and given this body before the thread starts; its response is
		// read back by ConversationHandler.
		client.clearClient();
		client.setJSON(sharing);

		// The POST runs off the UI thread; its result arrives later as MSG_SENT on handler.
		Thread t = new Thread() {
			public void run() {	
				try {
					client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_send_one_notif), handler, HandlerMessages.MSG_SENT);
				} catch (Exception e) {
					Log.e("", "Error al enviar mensaje push", e);
				}
			}
		};

		t.start();
	}


	/**
	 * Static and holding only a weak reference, so a reply that is still pending does not keep a
	 * closed screen in memory.
	 */
	static class ConversationHandler extends Handler{

		private final WeakReference<LiveClubsConversationActivity> activityRef;

		ConversationHandler(LiveClubsConversationActivity conversation){
			activityRef = new WeakReference<LiveClubsConversationActivity>(conversation);
		}

		@Override
		public void handleMessage(Message msg) {
			final LiveClubsConversationActivity conversation = activityRef.get();
			// A reply after the screen was destroyed and collected has nowhere to go.
			if (conversation == null) {
				return;
			}

			switch (msg.what) {
			case HandlerMessages.MSG_SENT:
				try {
					// The response is read from the same client that prepareSharing posted with.
					JSONObject res = new JSONObject(conversation.client.getResponse());
					Log.d("", res.toString());
					// "OK" records the message, "NOT_ALLOWED" shows user_changed, and any other
					// answer or unparsable JSON shows the generic error.
					if (res.getString("mensaje").equals("OK")){
						// Builds a local copy of the sent message, stamped with the current day
						// and hour and already marked read.
						LiveClubsNotification message = new LiveClubsNotification("personal", LaunchUtils.getDays(), LaunchUtils.getHours());
						// The user's own getIdLC() is passed as the id, which makes
						// getItemViewType draw this row as a right-hand bubble.
						message.setDataPersonal("", conversation.url, conversation.id, UserFactory.getUser().getIdLC(), conversation.nombre, null, true);
						message.setRead(true);
						// The text that was sent, even if the field was edited meanwhile.
						message.setTitle(conversation.sentText);
						conversation.list.add(message);
						
						// The stored notifications are taken afresh, so what arrived meanwhile for
						// other conversations is kept. Stores the activity's own list object, so
						// later additions to list also show up in pending.
						pending = LaunchUtils.loadNotifications(conversation.getApplicationContext());
						pending.getMessages().put(conversation.id, conversation.list);
						
						conversation.mAdapter.notifyDataSetChanged();
						conversation.scrollToBottom();
						conversation.input.setText("");
						
						// The save is posted as a later message on this handler, so the list
						// updates and the field clears first.
						post(new Runnable() {
							public void run() {
								LaunchUtils.saveNotifications(conversation.getApplicationContext(), pending);
							}
						});
						
					} else if (res.getString("mensaje").equals("NOT_ALLOWED")) Toast.makeText(conversation, R.string.user_changed, Toast.LENGTH_SHORT).show();
					else Toast.makeText(conversation, R.string.error, Toast.LENGTH_SHORT).show();

				} catch (JSONException e) {
					Toast.makeText(conversation, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	/**
	 * Caches each row's lookups so a recycled row needs no findViewById calls.
	 */
	private static class ConversationViewHolder{
		public TextView day;
		public TextView hours;
		public TextView msg;
		public ImageView image;
		public int type;
	}


	/**
	 * Draws two row layouts: right-hand bubbles for the user's own messages and left-hand bubbles
	 * for the friend's.
	 */
	public class ConversationListAdapter extends ArrayAdapter<LiveClubsNotification>{

		private static final int TYPE_BUBBLE_ME = 0;
		private static final int TYPE_BUBBLE_OTHER = 1;
		private Context context;
		private LayoutInflater inflater;

		public ConversationListAdapter(Context c, List<LiveClubsNotification> list) {
			super(c, R.layout.conversation_left_item, list);

			context =c;
			inflater = (LayoutInflater)context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position){
			LiveClubsNotification nt = getItem(position);
			// A row is the user's own when its id equals the current user's getIdLC(); rows with a
			// null id count as the friend's.
			if ((nt.getId() != null) && (nt.getId().equals(UserFactory.getUser().getIdLC()))) return TYPE_BUBBLE_ME;
			else return TYPE_BUBBLE_OTHER;
		}

		@Override
		public int getViewTypeCount(){
			// Must match the two types above, so a recycled convertView always has the layout of
			// the row it is reused for.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ConversationViewHolder holder = null;

			int type = getItemViewType(position);
			switch (type){

			case TYPE_BUBBLE_ME:
				
				if (convertView == null){
					convertView = inflater.inflate(R.layout.conversation_right_item, null);
					holder = new ConversationViewHolder();
					holder.day = (TextView) convertView.findViewById(R.id.msgDay);
					holder.hours = (TextView) convertView.findViewById(R.id.msgHours);
					holder.msg = (TextView) convertView.findViewById(R.id.msgText);
					holder.image = (ImageView) convertView.findViewById(R.id.msgIcon);
					holder.type = TYPE_BUBBLE_ME;
					convertView.setTag(holder);
					
				} else holder = (ConversationViewHolder) convertView.getTag();
				
				LiveClubsNotification nt = getItem(position);
				
				// Own bubbles always show the current user's picture, whatever the row holds.
				downloader.download(UserFactory.getUser().getImage(), holder.image,
						android.R.color.transparent, true);
				
				LiveClubsNotification ntAnt = null;
				
				if (position > 0) ntAnt = getItem(position-1);
				
				// the day is shown only when it differs from the previous message's
				if ((ntAnt != null) && (ntAnt.getDia().equals(nt.getDia()))) holder.day.setVisibility(TextView.GONE);
				else {
					holder.day.setVisibility(TextView.VISIBLE);
					holder.day.setText(nt.getDia());
				}
				// Hours get an "h" suffix, e.g. "21" shows as "21h".
				holder.hours.setText(nt.getHora()+"h");
				holder.msg.setText(nt.getTitle());
				
				break;

			case TYPE_BUBBLE_OTHER:
				if (convertView == null){
					convertView = inflater.inflate(R.layout.conversation_left_item, null);
					holder = new ConversationViewHolder();
					holder.day = (TextView) convertView.findViewById(R.id.msgDay);
					holder.hours = (TextView) convertView.findViewById(R.id.msgHours);
					holder.msg = (TextView) convertView.findViewById(R.id.msgText);
					holder.image = (ImageView) convertView.findViewById(R.id.msgIcon);
					holder.type = TYPE_BUBBLE_OTHER;
					convertView.setTag(holder);
					
				} else holder = (ConversationViewHolder) convertView.getTag();
				
				nt = getItem(position);
				
				// The friend's bubbles take their picture from the row's own url.
				downloader.download(nt.getUrl(), holder.image, android.R.color.transparent, true);

				ntAnt = null;
				
				if (position > 0) ntAnt = getItem(position-1);
				
				// The previous row is compared whichever side it is on, so a day already shown
				// above is not repeated across sides.
				if ((ntAnt != null) && (ntAnt.getDia().equals(nt.getDia()))) holder.day.setVisibility(TextView.GONE);
				else {
					holder.day.setVisibility(TextView.VISIBLE);
					holder.day.setText(nt.getDia());
				}
				holder.hours.setText(nt.getHora()+"h");
				holder.msg.setText(nt.getTitle());

			}

			return convertView;
		}
	}


	/**
	 * Loads the stored notifications off the UI thread; a null result means no thread is stored
	 * for this friend, and list stays empty.
	 */
	private class LoadConversationTask extends AsyncTask<Void, Void, List<LiveClubsNotification>>{
		
		protected List<LiveClubsNotification> doInBackground(Void... params){
			pending=LaunchUtils.loadNotifications(getApplicationContext());
			return pending.getConversation(id);
		}
		
		protected void onPostExecute(List<LiveClubsNotification> lista){
			if (lista != null){
				list.clear();
				list.addAll(lista);
				mAdapter.notifyDataSetChanged();
				scrollToBottom();
			}
		}

	}
	
	
	/**
	 * Shows the progress dialog, fetches the club by id, caches it and opens its detail screen.
	 */
	private class GetClubTask extends RalveTiaAsyncTask<String, Void, LiveClub>{

		@Override
		protected void onPreExecute(){
			progressDialog.show();
		}

		@Override
		protected LiveClub doInBackground(String... params) {
			LiveClub club = null;

			try {
				String idLocal = params[0];

				String url = getString(R.string.ip_club_by_id)+"/";
				// URLEncoder writes spaces as "+", so they are turned into "%20"; e.g. "a b"
				// becomes "a+b" and then "a%20b".
				url += "idLocal=" + URLEncoder.encode(idLocal, "UTF-8").replaceAll("\\+", "%20");
				url += "&i=" + URLEncoder.encode(Installation.id(LiveClubsConversationActivity.this), "UTF-8").replaceAll("\\+", "%20");
				url += "&t=" + URLEncoder.encode(mPrefs.getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");

				String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);

				if (output != null) Log.d(getClass().getSimpleName(), output);

				LiveClubsJSONParser parser = new LiveClubsJSONParser();
				club = parser.parseClubAttributes(output);

			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error al buscar usuarios", e);
			}

			// Any failure in the request or parsing is logged and leaves club null, so
			// onPostExecute only dismisses the dialog.
			return club;
		}

		@Override
		protected void onPostExecute(LiveClub club){
			progressDialog.dismiss();

			if (club != null){
				// Cached so that the next tap on this club opens it without a request.
				LiveClubsCacheFactory.getCache().addClub(club.getId(), club);

				Intent i = new Intent(LiveClubsConversationActivity.this, LiveClubsDetailedActivity.class);
				i.putExtra("club", club.getId());
				i.putExtra("removeAfter", true);
				startActivity(i);
			}
		}
	}
}
