/*
 * Shows another user's profile in a dialog and leads from it to that user's full profile, a
 * conversation, the club they last checked into, or a friend request. The constructor reads the
 * friend state once from the current user and fills every view, and onClick dispatches on the
 * button ids. The friend request runs on a background thread and posts its view changes back
 * through the add button. The buttons shown therefore depend on the friend state at construction
 * and on how that request ends.
 */
package com.ralvetia.liveclubs.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import org.json.JSONObject;

public class ProfileFriendDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * The profile being shown; its id goes into the friend request, the message extras and the
	 * tracking label.
	 */
	private LiveClubsUser user;
	private Button sendMsg;
	private Button add;
	/**
	 * Set once in the constructor and not changed after a successful friend request.
	 */
	private boolean friends;
	/**
	 * SESSION preferences, which supply the token for the friend request and the two start times
	 * used to age the last check-in.
	 */
	private SharedPreferences mPrefs;

	public ProfileFriendDialog(Context context, LiveClubsUser lcUser) {
		super(context, R.style.ProfileDialogTheme);
		
		setContentView(R.layout.profile_dialog);
		setCanceledOnTouchOutside(false);
		
		user = lcUser;
		
		mPrefs = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		
		// check if the selected user is on the friends list
		friends = UserFactory.getUser().getAddedFriend(user.getIdLC()) != null;
		
		Button seeProfileButton = (Button) findViewById(R.id.profileDialogSeeProf);
		seeProfileButton.setOnClickListener(this);
		
		sendMsg = (Button) findViewById(R.id.profileDialogSendMsg);
		// The message button is offered when isMsgDesconocido is true or the users are already
		// friends; otherwise it is removed from the layout and gets no listener.
		if (user.isMsgDesconocido() || friends) {
			sendMsg.setVisibility(View.VISIBLE);
			sendMsg.setOnClickListener(this);
		} else {
			sendMsg.setVisibility(View.GONE);
		}
		
		Button closeButton = (Button) findViewById(R.id.profileDialogClose);
		closeButton.setOnClickListener(this);
		
		add = (Button) findViewById(R.id.profileDialogAdd);
		// Friends get no add button; for anyone else the button stays until a successful request
		// hides it.
		if (!friends) {
			add.setOnClickListener(this);
		} else {
			add.setVisibility(View.GONE);
		}
		
		ImageView userImage = (ImageView) findViewById(R.id.profileDialogImage);
		RalveTiaImageDownloader imageLoader = SCImageLoaderFactory.getLoader();
		imageLoader.download(user.getImage(), userImage, android.R.color.transparent, false);
		
		TextView userName = (TextView) findViewById(R.id.profileDialogFriendName);
		userName.setText(user.getUsername());
		
		TextView userState = (TextView) findViewById(R.id.profileDialogState);
		userState.setText(user.getUserState());
		
		final TextView userClub = (TextView) findViewById(R.id.profileDialogClub);
		TextView userClubSince = (TextView) findViewById(R.id.profileDialogSince);
		
		// A non-empty club id always produces the since-text, even when the club is not in the
		// cache; in that case only the club name line is hidden.
		if (user.getClubAlwaysChecked() != null && !user.getClubAlwaysChecked().equals("")) {
			final LiveClub c = LiveClubsCacheFactory.getCache().getClub(user.getClubAlwaysChecked());
			if (c != null) {
				userClub.setVisibility(View.VISIBLE);
				userClub.setText(c.getName());
				userClub.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Closes the dialog, opens the club's detail screen with its id under
						// club, then records the click.
						dismiss();
						Intent i = new Intent(getContext(), LiveClubsDetailedActivity.class);
						i.putExtra("club", c.getId());
						getContext().startActivity(i);
						EasyTracker.getTracker().trackEvent(
						          "Click",  // Category
						          "Local en popup de amigo",  // Action
						          c.getId(), // Label
						          0);       // Value
					}
				});
			} else {
				userClub.setVisibility(View.GONE);
			}
			
			// Conteo de tiempo desde que realizó check in
			int seconds = (int) ((SystemClock.elapsedRealtime() - mPrefs.getLong("startTimeDevice", 0) + mPrefs.getLong("startTimeServer", 0) - user.getLastCheckInTime())/1000);
			int minutes = seconds / 60;
			int hours = minutes/60;
			int days = hours/24;
			// Each unit comes from integer division, and the largest non-zero unit is shown, with
			// the singular string at exactly 1. For example, 90 seconds gives minutes 1 and hours
			// 0, so the single-minute branch applies.
			if(days==1) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + days + " " +
						context.getString(R.string.day) + context.getString(R.string.news_text_event_ago));
			}
			else if (days > 0) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + days + " " + 
						context.getString(R.string.days) + context.getString(R.string.news_text_event_ago));
			}
			else if(hours==1) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + hours + " "+ 
						context.getString(R.string.hour) + context.getString(R.string.news_text_event_ago));
			}
			else if(hours > 0) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + hours + " "+ 
						context.getString(R.string.hours) + context.getString(R.string.news_text_event_ago));
			}
			else if(minutes == 1) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + minutes + " " +
						context.getString(R.string.minute) + context.getString(R.string.news_text_event_ago));
			}
			else if(minutes > 0) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + minutes + " "+ 
						context.getString(R.string.minutes) + context.getString(R.string.news_text_event_ago));
			}
			else if(seconds==1) {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + seconds + " "+ 
						context.getString(R.string.second) + context.getString(R.string.news_text_event_ago));
			}
			else {
				userClubSince.setText(context.getString(R.string.news_text_event_since) + seconds + " "+ 
						context.getString(R.string.seconds) + context.getString(R.string.news_text_event_ago));
			}
		} else {
			// With no recorded club, the club line is hidden and the no-check text is shown.
			userClub.setVisibility(View.GONE); 
			userClubSince.setText(R.string.no_last_check);
		}
	}
	
	/**
	 * Sends the current user's id, the stored token, the installation id and this user's id to the
	 * friendship endpoint. Only a reply whose mensaje is OK records the request and swaps the add
	 * button for the message button. The view changes go through add.post because this code runs
	 * off the UI thread.
	 */
	protected void addAsFriend() {
		new Thread() {
			@Override
			public void run() {
				try{
			        JSONObject holder = new JSONObject();
			        holder.put("idUsuario", UserFactory.getUser().getIdLC());
			        holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			        holder.put("installation", Installation.id(getContext()));
			        holder.put("idUsuarioAmigo", user.getIdLC());
			        
					String response = RestClient.getHttpConnection(getContext().getString(R.string.ip_req_friendsh), RestClient.RequestMethod.POST, holder);
					JSONObject jsonResponse = new JSONObject(response);
					if(jsonResponse.optString("mensaje").equals("OK")) {
						// Records the request on the current user object held by UserFactory
						// before the views change.
						UserFactory.getUser().requestFriend(user);
						
						add.post(new Runnable() {
							
							@Override
							public void run() {
								add.setVisibility(View.GONE);
								sendMsg.setVisibility(View.VISIBLE);
								// The message button may have been hidden without a listener at
								// construction, so the listener is attached here.
								sendMsg.setOnClickListener(ProfileFriendDialog.this);
							}
						});
					} else {
						// Toasts must be shown from the UI thread
						add.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				catch (Exception e) {
					Log.e("", "Excepcion al construir el JSON", e);
					// A network or reply failure shows the same error toast.
					add.post(new Runnable() {
						public void run() {
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		
		// Every case except add dismisses the dialog first; add leaves it open so the request's
		// outcome can change its buttons.
		switch (view.getId()) {
			case R.id.profileDialogClose:
				dismiss();
				break;
			case R.id.profileDialogSendMsg:
				dismiss();
				Intent intent = new Intent(getContext(), LiveClubsConversationActivity.class);
				intent.putExtra("idFriend", user.getIdLC());
				intent.putExtra("nameFriend", user.getUsername());
				intent.putExtra("urlFriend", user.getImage());
				getContext().startActivity(intent);
				break;
			case R.id.profileDialogSeeProf:
				dismiss();
				Intent i = new Intent(getContext(), LiveClubsProfileActivity.class);
				// The whole user object goes into the intent rather than only its id, so putExtra
				// needs LiveClubsUser to be Serializable or Parcelable.
				i.putExtra("userFriend", user);
				getContext().startActivity(i);
				EasyTracker.getTracker().trackEvent(
				          "Click",  // Category
				          "Popup de amigo en perfil",  // Action
				          user.getIdLC(), // Label
				          0);       // Value
				break;
			case R.id.profileDialogAdd:
				
				addAsFriend();
				
				break;
			default:
				break;
		}
	}
}
