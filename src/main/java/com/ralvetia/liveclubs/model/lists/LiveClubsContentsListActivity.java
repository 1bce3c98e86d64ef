package com.ralvetia.liveclubs.model.lists;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsPreferencesActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.popups.LiveClubsMenuBtnListener;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeFriendsAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingSearchFriendsAdapter;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.lists.clubs.CamerasListFragment;
import com.ralvetia.liveclubs.model.lists.clubs.LiveClubsListFragment;
import com.ralvetia.liveclubs.model.lists.events.EventsListFragment;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.model.lists.notifications.fragment.MessagesListFragment;
import com.ralvetia.liveclubs.model.lists.proms.PromotionsListFragment;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;

/**
 * 
 * Activity that shows the lists of contents (clubs, events, promos, cameras
 * and messages) inside fragments, with sliding menus for the options and the friends.
 * 
 */
public class LiveClubsContentsListActivity extends RalveTiaFragmentActivity implements SlidingHomeMenuAdapter.OnSlideMenuOptionClickListener, SlidingHomeFriendsAdapter.OnFriendMenuClickListener
{
	/**
	 * Points to this activity only between onResume and onPause and is null otherwise, so callers
	 * must check it before use.
	 */
	public static LiveClubsContentsListActivity activity = null;
	
	private SlidingMenu								menu;
	private SlidingHomeFriendsAdapter				slideFriendAdapter;
	private SlidingSearchFriendsAdapter				slideSearchAdapter;
	private SlidingHomeMenuAdapter					slideAdapter;
	private int										optionSelected;
	
	private LiveClubsMenuBtnListener					menuListener;
	
	private Point									notifPosition;
	private Point									fReqPosition;
	private Point									msgPosition;
	
	protected boolean								secondaryMenuOpened = false;
	protected boolean								slideInSearch = false;
	
	private Handler									handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Use the hold animation for the transition
		overridePendingTransition(R.anim.hold, R.anim.hold);
		setContentView(R.layout.contents_list);

		// Defaults to -1 when the extra is missing. Only 0-3 and 8 build a fragment below. The
		// same numbers are used by onSlideMenuOptionClicked, notify and NotReadNotifsTask.
		optionSelected = getIntent().getIntExtra("idOption", -1);
		
		Fragment fragment = null;
		String tag = null;
		
		switch (optionSelected) {
			//Show the list of clubs
			case SlidingHomeMenuAdapter.CLUBS_ID:
				fragment = new LiveClubsListFragment();
				tag = "Clubs";
				break;
			//Show the list of events
			case SlidingHomeMenuAdapter.EVENTS_ID:
				fragment = new EventsListFragment();
				tag = "Events";
				break;
			//Show the list of promos
			case SlidingHomeMenuAdapter.PROMOS_ID:
				fragment = new PromotionsListFragment();
				tag = "Promos";
				break;
			//Show the list of cams
			case SlidingHomeMenuAdapter.CAM_ID:
				fragment = new CamerasListFragment();
				tag = "Cams";
				break;
			//Show messages list
			case SlidingHomeMenuAdapter.MESSAGES_ID:
				// notify and NotReadNotifsTask look up the "Messages" tag, so it must match the
				// tag used in onSlideMenuOptionClicked.
				fragment = new MessagesListFragment();
				tag = "Messages";
				break;
			default:
				break;
		}
		
		//Encapsulate the fragment; a recreated activity gets it back from its saved state
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.contentsFrame, fragment, tag).commit();
		}
		
		//Generate the slide menu
		configureMenu();

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set on every resume, and the badge counts are reread each time so they reflect
		// notifications stored while away.
		activity = this;
		new NotReadNotifsTask().execute();
	}
	
	@Override
	public void onPause()
	{
		// Cleared before super.onPause() so nothing reaches this activity through the static field
		// once it is leaving the foreground.
		activity = null;
		super.onPause();
		// Also applied when leaving, so both directions use the hold animation.
		overridePendingTransition(R.anim.hold, R.anim.hold);

	}
	
	/**
	 * Screen positions are only valid once the layout is drawn, so they are read here rather than
	 * in onCreate. This runs on focus gain and loss alike, and each button's position is stored as
	 * its tag.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// One array serves all three buttons because each reading is copied into its own Point
		// straight away.
		int[] location = new int[2];
		
		//Save the notifications button coordinates
		ImageView notifBtn = (ImageView)findViewById(R.id.notifBtnImg);
		notifBtn.getLocationOnScreen(location);
		notifPosition = new Point();
		notifPosition.x = location[0];
		notifPosition.y = location[1];
		notifBtn.setTag(notifPosition);
		
		//Save the messages button coordinates
		ImageView msgBtn = (ImageView)findViewById(R.id.msgBtnImg);
		msgBtn.getLocationOnScreen(location);
		msgPosition = new Point();
		msgPosition.x = location[0];
		msgPosition.y = location[1];
		msgBtn.setTag(msgPosition);
		
		//Save the friend requests button coordinates
		ImageView freqBtn = (ImageView)findViewById(R.id.freqBtnImg);
		freqBtn.getLocationOnScreen(location);
		fReqPosition = new Point();
		fReqPosition.x = location[0];
		fReqPosition.y = location[1];
		freqBtn.setTag(fReqPosition);
	}
	
	/**
	 * Generates the sliding menu properties and handlers
	 */
	private void configureMenu()
	{
		//Set the sliding menu as a property of the current activity
		menu = new SlidingMenu(this);
		// Primary menu on the left, secondary (friends) menu on the right.
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		// Swiping the content opens neither menu, so they only open from the menu and friends
		// buttons.
		menu.setTouchModeAbove(
				SlidingMenu.TOUCHMODE_NONE);
		menu.setTouchModeBehind(
				SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.slide_menu_list);
		
		//Check whether the selected city has clubs with a camera
		int citySelected = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.preference_city_key), "1"));
		// 0 when the selected city has no clubs with a camera, 1 otherwise. The adapter receives
		// this as its state.
		int state = (LiveClubsCacheFactory.getCache().clubsWithCamera(citySelected).isEmpty()) ? SlidingHomeMenuAdapter.MODE_NO_CAM : SlidingHomeMenuAdapter.MODE_CAM;
		slideAdapter = new SlidingHomeMenuAdapter(this, this, state);
		ListView slideMenuList = (ListView)menu.findViewById(R.id.slideMenuList);
		slideMenuList.setAdapter(slideAdapter);
		slideMenuList.setOnItemClickListener(slideAdapter);
		
		//SLIDE FRIENDS MENU
		menu.setSecondaryMenu(R.layout.slide_friends_list);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		
		//Add on open and closed listeners
		menu.setOnOpenedListener(slideMenuOpenedListener);
		menu.setOnClosedListener(slideMenuClosedListener);
		
		//Add on click listener to other button images for menu
		ImageView menuImg = (ImageView)findViewById(R.id.menuBtnImg);
		menuImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});
		
		//Add on click listener to the button that opens the friends menu
		ImageView friendsImg = (ImageView)findViewById(R.id.friendsBtnImg);
		friendsImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before showing so onOpened can tell the friends menu from the left menu,
				// since both fire the same listener.
				secondaryMenuOpened = true;
				menu.showSecondaryMenu();
			}
		});
		
		//Menu click listener for alerts, messages and friend requests
		menuListener = new LiveClubsMenuBtnListener(getApplicationContext());
		
		//Messages
		ImageView msgBtn = (ImageView)findViewById(R.id.msgBtnImg);
		msgBtn.setOnClickListener(menuListener);
		
		//Notifications
		ImageView notifBtn = (ImageView)findViewById(R.id.notifBtnImg);
		notifBtn.setOnClickListener(menuListener);
		
		//Friend requests
		ImageView freqBtn = (ImageView)findViewById(R.id.freqBtnImg);
		freqBtn.setOnClickListener(menuListener);
		
		//Add the adapters for the lists of friends
		slideFriendAdapter = new SlidingHomeFriendsAdapter(this, this);
		final ListView slideFriendsList = (ListView)menu.findViewById(R.id.slideFriendsList);
		slideFriendsList.setAdapter(slideFriendAdapter);
		slideFriendsList.setOnItemClickListener(slideFriendAdapter);
		
		//Create a simple adapter for searching
		slideSearchAdapter = new SlidingSearchFriendsAdapter(this, this);
		
		final EditText searchFriends = (EditText)menu.findViewById(R.id.slideFriendsSearch);
		searchFriends.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			//Switch between the friends list and the search results
			@Override
			public void afterTextChanged(Editable s) {
				//Searching starts when more than two characters are inserted
				if (s.length() < 1)
				{
					// Empty field: go back to the friends list and leave search mode.
					slideInSearch = false;
					slideFriendsList.setAdapter(slideFriendAdapter);
					slideFriendsList.setOnItemClickListener(slideFriendAdapter);
				}
				else
				{
					// One or two characters show the search adapter but start no search. From
					// three on, e.g. "ann", a search is started with the whole text.
					slideFriendsList.setAdapter(slideSearchAdapter);
					slideFriendsList.setOnItemClickListener(slideSearchAdapter);
					if (s.length() > 2)
					{
						slideInSearch = true;
						slideSearchAdapter.startSearching(s.toString());
					}
				}
			}
		});
		
	}
	
	/**
	 * On open sliding friends menu listener
	 */
	private SlidingMenu.OnOpenedListener slideMenuOpenedListener = new SlidingMenu.OnOpenedListener()
	{
		@Override
		public void onOpened()
		{
			//Update the friends list when the sliding menu appears
			if (secondaryMenuOpened)
			{
				//Tracking event -> Open friend menu view
				EasyTracker.getTracker().trackEvent("Click", "Ver menú lateral de amigos", "", 0);
				// Refreshes the friends list only when it is the list on display, so search
				// results are left alone.
				if (!slideInSearch) {slideFriendAdapter.onAdapterShowing();}
			}
		}
	};

	/**
	 * On close sliding friends menu listener
	 */
	private SlidingMenu.OnClosedListener slideMenuClosedListener = new SlidingMenu.OnClosedListener()
	{
		// Clearing the flag on any close keeps a later opening of the left menu from being counted
		// as the friends menu.
		@Override
		public void onClosed()
		{
			//Ensure that the slide menu open status is false
			if (secondaryMenuOpened) {secondaryMenuOpened = false;}
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Back closes an open menu before it can leave the activity.
		if (menu.isMenuShowing()) {menu.showContent();}	
		else {super.onBackPressed();}
	}
	
	//Callback! Wait animations to end and launch a new activity for the selected friend
	@Override
	public void onFriendMenuClicked(final String idUser) 
	{
		menu.showContent();
		// 350 ms lets the menu close before the profile opens.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(LiveClubsContentsListActivity.this, LiveClubsProfileActivity.class);
				intent.putExtra("idUser", idUser);
				startActivity(intent);
			}
		}, SlidingHomeFriendsAdapter.SLIDE_MENU_VELOCITY);
	}
	
	//Callback! Wait animations to end and launch a new activity for the selected menu option
	@Override
	public void onSlideMenuOptionClicked(int optionSelected)
	{
		menu.showContent();
		// Reselecting the current option just closes the menu.
		if (this.optionSelected != optionSelected)
		{
			// Stored before the switch, so notify checks against the new option even while the
			// delayed runnable is still pending.
			this.optionSelected = optionSelected;
			Runnable r = null;
			
			switch (optionSelected) {
				case SlidingHomeMenuAdapter.CLUBS_ID:
					// The fragment is built now but added only after the delay, once the menu has
					// closed.
					final Fragment clubsFragment = new LiveClubsListFragment();
					r = new Runnable() {
						
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction().replace(R.id.contentsFrame, clubsFragment, "Clubs").commit();
						}
					};
					break;
				case SlidingHomeMenuAdapter.EVENTS_ID:
					final Fragment eventsFragment = new EventsListFragment();
					r = new Runnable() {
						
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction().replace(R.id.contentsFrame, eventsFragment, "Events").commit();
						}
					};
					break;
				case SlidingHomeMenuAdapter.PROMOS_ID:
					final Fragment promosFragment = new PromotionsListFragment();
					r = new Runnable() {
						
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction().replace(R.id.contentsFrame, promosFragment, "Promos").commit();
						}
					};
					break;
				case SlidingHomeMenuAdapter.CAM_ID:
					final Fragment camsFragment = new CamerasListFragment();
					r = new Runnable() {
						
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction().replace(R.id.contentsFrame, camsFragment, "Cams").commit();
						}
					};
					break;
				case SlidingHomeMenuAdapter.MAP_ID:
					final Intent mapIntent = new Intent(this, LiveClubsMapActivity.class);
					mapIntent.putExtra("idOption", SlidingHomeMenuAdapter.MAP_ID);
					// The map options clear the activities above the map screen and then finish
					// this one. Options 6, 7 and 9 finish it without these flags.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					r = new Runnable() {
						
						@Override
						public void run() {
							startActivity(mapIntent);
							finish();
						}
					};
					break;
				case SlidingHomeMenuAdapter.FEED_ID:
					final Intent feedIntent = new Intent(this, LiveClubsMapActivity.class);
					feedIntent.putExtra("idOption", SlidingHomeMenuAdapter.FEED_ID);
					feedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					//Tracking event -> Open feed from slide menu
					EasyTracker.getTracker().trackEvent("Click", "Ver feed", "", 0);
					r = new Runnable() {
						
						@Override
						public void run() {
							startActivity(feedIntent);
							finish();
						}
					};
					break;
				case SlidingHomeMenuAdapter.PROF_ID:
					final Intent profileIntent = new Intent(this, LiveClubsProfileActivity.class);
					profileIntent.putExtra("idOption", SlidingHomeMenuAdapter.PROF_ID);
					r = new Runnable() {
						
						@Override
						public void run() {
							startActivity(profileIntent);
							finish();
						}
					};
					break;
				case SlidingHomeMenuAdapter.FRIENDS_ID:
					final Intent friendsIntent = new Intent(this, LiveClubsFriendsTabActivity.class);
					friendsIntent.putExtra("idOption", SlidingHomeMenuAdapter.FRIENDS_ID);
					r = new Runnable() {
						
						@Override
						public void run() {
							startActivity(friendsIntent);
							finish();
						}
					};
					break;
				case SlidingHomeMenuAdapter.MESSAGES_ID:
					final Fragment messagesFragment = new MessagesListFragment();
					r = new Runnable() {
						
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction().replace(R.id.contentsFrame, messagesFragment, "Messages").commit();
						}
					};
					break;
				case SlidingHomeMenuAdapter.SETT_ID:
					final Intent settingsIntent = new Intent(this, LiveClubsPreferencesActivity.class);
					settingsIntent.putExtra("idOption", SlidingHomeMenuAdapter.SETT_ID);
					r = new Runnable() {
						
						@Override
						public void run() {
							startActivity(settingsIntent);
							finish();
						}
					};
					break;
					
				default:
					break;
			}
			
			// Options outside 0-9 leave r null, so nothing is scheduled.
			if (r != null) {handler.postDelayed(r, SlidingHomeMenuAdapter.SLIDE_MENU_VELOCITY);}
		}
	}

	/**
	 * NOTIFY ALERTS, REQUESTS OR MESSAGES AND SHOW THE INDICATOR ICONS
	 */
	public void notify(int type)
	{
		// Type 0 is notifications, 1 friend requests, 2 messages. A false from notifyAdapter leads
		// to the badge icon on the matching button.
		switch (type) {
			case 0:
				if (!menuListener.notifyAdapter(type))
				{
					final ImageView image = (ImageView)findViewById(R.id.notifBtnImg);
					// The icon change is posted to the UI thread, so notify may be called from
					// another thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							image.setImageResource(R.drawable.notif_btn_badge);
							image.invalidate();
						}
					});
				}
				break;
			case 1:
				if (!menuListener.notifyAdapter(type))
				{
					final ImageView image = (ImageView)findViewById(R.id.freqBtnImg);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							image.setImageResource(R.drawable.freq_btn_badge);
							image.invalidate();
						}
					});
				}
				//Reload the friends list
				new ReloadFriendsTask(this, null, null).execute();
				break;
			case 2:
				if (!menuListener.notifyAdapter(type))
				{
					final ImageView image = (ImageView)findViewById(R.id.msgBtnImg);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							image.setImageResource(R.drawable.msg_btn_badge);
							image.invalidate();
						}
					});
				}
				// When the messages list is on screen it is refreshed as well.
				if (optionSelected == SlidingHomeMenuAdapter.MESSAGES_ID)
				{
					MessagesListFragment fr = (MessagesListFragment)getSupportFragmentManager().findFragmentByTag("Messages");
					if (fr != null) {fr.updateState();}
				}
				break;
			default:
				break;
		}
	}
	
	//Find the count of not read notifications
	private class NotReadNotifsTask extends RalveTiaAsyncTask<Void, Void, Integer[]>
	{
		@Override
		protected Integer[] doInBackground(Void... params) {
			
			//Retrieve the stored notifications
			PendingNotifications pending = LaunchUtils.loadNotifications(getApplicationContext());
			int msgs = pending.countNotReadMsg();
			int promos = pending.countNotReadPromos();
			// Array order is promos, messages, requests. onPostExecute reads index 0 for the
			// notifications badge, 1 for messages and 2 for requests.
			int reqs = pending.countNotReadRequests();
			
			//Return their values
			return new Integer[]{promos, msgs, reqs};
		}
		
		@Override
		protected void onPostExecute(Integer[] counters) {
			
			//Display the count of notifications
			if (counters[0] > 0)
			{
				final ImageView image = (ImageView)findViewById(R.id.notifBtnImg);
				image.setImageResource(R.drawable.notif_btn_badge);
				image.invalidate();
			}
			if (counters[1] > 0)
			{
				// With the messages list on screen it is refreshed instead of showing the badge.
				if (optionSelected == SlidingHomeMenuAdapter.MESSAGES_ID)
				{
					MessagesListFragment fr = (MessagesListFragment)getSupportFragmentManager().findFragmentByTag("Messages");
					if (fr != null) {fr.updateState();}
				}
				else
				{
					final ImageView image = (ImageView)findViewById(R.id.msgBtnImg);
					image.setImageResource(R.drawable.msg_btn_badge);
					image.invalidate();
				}
			}
			if (counters[2] > 0)
			{
				final ImageView image = (ImageView)findViewById(R.id.freqBtnImg);
				image.setImageResource(R.drawable.freq_btn_badge);
				image.invalidate();
			}
		}
	}

}
