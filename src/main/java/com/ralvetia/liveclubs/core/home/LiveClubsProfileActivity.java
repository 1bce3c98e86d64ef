/*
 * Shows a user profile in one of three modes, chosen in onCreate from the launching intent:
 * another user fetched by the "idUser" extra, another user passed whole as "userFriend", or the
 * logged user's own profile. The own-profile mode adds left and right sliding menus, friends and
 * favourites fragments, state editing and notification badges, while the other modes offer
 * friendship requests, removal, blocking and messaging. Most server calls run on plain threads
 * with their own RestClient and report back through ProfileHandler, keyed by HandlerMessages
 * codes. The handler then updates the views, the blocked flag and the shared UserFactory user.
 * onResume redraws everything from the user field through updateUserData.
 */
package com.ralvetia.liveclubs.core.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.PeopleInClubImageAdapter;
import com.ralvetia.liveclubs.core.home.fragments.ProfileFavsFragment;
import com.ralvetia.liveclubs.core.home.fragments.ProfileFriendFavsFragment;
import com.ralvetia.liveclubs.core.home.fragments.ProfileFriendsFragment;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.popups.LiveClubsMenuBtnListener;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeFriendsAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingSearchFriendsAdapter;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.model.lists.friends.SearchForFriendsListActivity;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;
import com.ralvetia.liveclubs.utils.view.HorizontalListView;
import com.ralvetia.liveclubs.utils.view.ProfileFriendDialog;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClubsProfileActivity extends RalveTiaFragmentActivity implements SlidingHomeMenuAdapter.OnSlideMenuOptionClickListener, SlidingHomeFriendsAdapter.OnFriendMenuClickListener {

	/**
	 * Posts the delayed navigation runnables and receives every request reply. It holds this
	 * screen only through a weak reference.
	 */
	private ProfileHandler handler;
	private SlidingMenu menu;
	private SlidingHomeMenuAdapter slideAdapter;
	private SlidingHomeFriendsAdapter slideFriendAdapter;
	/**
	 * The three badge button positions below are captured in onWindowFocusChanged and stored as
	 * each button's view tag.
	 */
	private Point notifPosition;
	private Point msgPosition;
	private Point fReqPosition;
	private LiveClubsMenuBtnListener menuListener;
	private SlidingSearchFriendsAdapter slideSearchAdapter;

	/**
	 * The profile on screen: UserFactory's user in own-profile mode, the parcel in "userFriend"
	 * mode, and null in "idUser" mode until LoadUserTask succeeds.
	 */
	protected LiveClubsUser user;
	/**
	 * True only in the own-profile branch of onCreate. It selects the menus, the fragment
	 * refreshes and the badge work in onResume, onWindowFocusChanged and notify.
	 */
	private boolean isLoggedUser;
	/**
	 * Whether the shown user is in the logged user's block list. It is set in updateUserData and
	 * by the BLOCK_USER and UNBLOCK_USER replies, and it picks the action of blockListener.
	 */
	private boolean blocked;

	protected TextView name;
	protected TextView since;
	protected TextView state;
	private ImageView coverPic;

	protected CustomProgressDialog dialog;

	/**
	 * Each request below takes a client of its own, and its reply comes as the handler message's
	 * obj, so that requests running at the same time do not mix their bodies and replies.
	 */
	protected RestClient client;
	/**
	 * The "SESSION" preferences, read here for tokenLC, startTimeDevice and startTimeServer.
	 */
	protected SharedPreferences mPrefs;
	private RalveTiaImageDownloader downloader;

	/**
	 * Set in onResume and cleared in onPause, so it refers to a profile screen only while one is
	 * resumed.
	 */
	public static LiveClubsProfileActivity activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.hold, R.anim.hold);
		handler = new ProfileHandler(this);
		client = RestClient.RestClientFactory.getClient(this);
		downloader = SCImageLoaderFactory.getLoader();
		mPrefs = getSharedPreferences("SESSION", MODE_PRIVATE);
		dialog = new CustomProgressDialog(this);

		// The "idUser" extra is checked first, so it wins when both extras are present.
		if (getIntent().getStringExtra("idUser") != null) {
			setContentView(R.layout.profile_screen_friend);
			isLoggedUser = false;
			user = null;
			this.state = (TextView) findViewById(R.id.userProfileState);
			Button back = (Button) findViewById(R.id.backTopBtn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			String idUser = getIntent().getStringExtra("idUser");
			// onResume calls updateUserData before this task finishes, and that call does nothing
			// while user is still null.
			new LoadUserTask().execute(idUser);
		} else if (getIntent().getParcelableExtra("userFriend") != null) {
			setContentView(R.layout.profile_screen_friend);
			isLoggedUser = false;
			this.user = getIntent().getParcelableExtra("userFriend");
			this.state = (TextView) findViewById(R.id.userProfileState);
			Button back = (Button) findViewById(R.id.backTopBtn);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			// Starts the friend-list request and adds the friend favourites fragment. The name,
			// since and cover views used later by updateUserData are looked up at the end of
			// onCreate, before onResume runs.
			this.setUserLoadedData();
		} else {
			if (!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()) {
				UserFactory.load(this);
				LiveClubsCacheFactory.load(this);
				EventsCacheFactory.load(this);
				PromosCacheFactory.load(this);
			}
			setContentView(R.layout.profile_screen);
			isLoggedUser = true;
			user = UserFactory.getUser();
			this.state = (TextView) findViewById(R.id.userProfileState);
			TextView friendsNumber = (TextView) findViewById(R.id.linearFriendsText);
			// Example: with 4 added friends the label reads the friend_added string followed by "
			// (4)".
			friendsNumber.setText(getString(R.string.friend_added) + " (" + this.user.getAddedFriends().size() + ")");
			TextView addFriends = (TextView) findViewById(R.id.linearFriendsAdd);
			addFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LiveClubsProfileActivity.this, SearchForFriendsListActivity.class));
					EasyTracker.getTracker().trackEvent("Click", "Añadir amigos en perfil", "", 0);
				}
			});
			TextView edit = (TextView) findViewById(R.id.editUserProfile);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LiveClubsProfileActivity.this, LiveClubsRegisterActivity.class);
					i.putExtra("editUser", true);
					startActivity(i);
					EasyTracker.getTracker().trackEvent("Click", "Editar en perfil", "", 0);
				}
			});
			state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStateDialog();
				}
			});
			HorizontalListView yourFriends = (HorizontalListView) findViewById(R.id.profileFriendsList);
			yourFriends.setAdapter(new PeopleInClubImageAdapter(this, user.getAddedFriends()));
			yourFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					LiveClubsUser friend = (LiveClubsUser) arg0.getAdapter().getItem(arg2);
					showUserDialog(friend);
					EasyTracker.getTracker().trackEvent("Click", "Amigo en perfil", friend.getIdLC(), 0);
				}
			});
			// The menu is built only in this mode, so menu stays null for other users' profiles,
			// and onBackPressed checks for that.
			this.configureMenu();
			// These tags are how updateUserData later finds the fragments to refresh them.
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentFriends, new ProfileFriendsFragment(), "Friends").add(R.id.fragmentFavs, new ProfileFavsFragment(), "Favs").commit();
		}
		// Looked up after the branches because every mode needs these three views.
		name = (TextView) findViewById(R.id.userProfileName);
		since = (TextView) findViewById(R.id.userProfileSince);
		coverPic = (ImageView) findViewById(R.id.userProfileCover);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Published before the refresh below, so code reading the static field sees this screen
		// while it is in front.
		LiveClubsProfileActivity.activity = this;
		// Same reload as in onCreate, because the model may be empty again when the screen comes
		// back.
		if (!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()) {
			UserFactory.load(this);
			LiveClubsCacheFactory.load(this);
			EventsCacheFactory.load(this);
			PromosCacheFactory.load(this);
		}
		this.updateUserData();
		if (isLoggedUser) {
			// Badge counts are read on every resume, but only for the own profile.
			new NotReadNotifsTask().execute();
		}
	}

	@Override
	protected void onPause() {
		// The logged user is saved only when leaving without finishing and while another user's
		// profile is shown (user is null until a profile opened by id has loaded).
		if (!isFinishing() && user != null && !user.getIdLC().equals(UserFactory.getUser().getIdLC())) {
			UserFactory.save(this);
		}
		// Cleared before super.onPause so no reference to a paused screen remains published.
		LiveClubsProfileActivity.activity = null;
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.hold);
	}

	/**
	 * The FRIENDS_OK reply to loadFriends is what starts loadUserFavourites, so the favourites
	 * always come after the friend list reply. Both the parcel branch and LoadUserTask call this.
	 */
	private void setUserLoadedData() {
		this.loadFriends();
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentFavs, new ProfileFriendFavsFragment(), "FriendFavs").commit();
	}

	/**
	 * Redraws every user-dependent view. It returns without effect while user is null, which
	 * happens in "idUser" mode before the load completes.
	 */
	private void updateUserData() {
		if (this.user != null) {
			name.setText(this.user.getUsername());
			state.setText(this.user.getUserState());
			// The cover request is made only for a non-empty Facebook id.
			if (this.user.getIdFB() != null && !this.user.getIdFB().equals("")) {
				loadCoverPicture();
			}
			ImageView picture = (ImageView) findViewById(R.id.userProfileImage);
			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LiveClubsProfileActivity.this, LiveClubsProfilePicActivity.class);
					i.putExtra("LC_USER", user);
					startActivity(i);
				}
			});
			// The profile picture also opens the full-size picture screen, with the user passed as
			// "LC_USER".
			downloader.download(this.user.getImage(), picture, android.R.color.transparent, false);
			// The elapsed-time label appears only when the user has a non-empty clubAlwaysChecked
			// value. Otherwise it keeps its layout visibility.
			if (this.user.getClubAlwaysChecked() != null && !this.user.getClubAlwaysChecked().equals("")) {
				since.setVisibility(View.VISIBLE);
				// Seconds since the last check-in, measured against the server clock
				int sinceSec = (int) ((SystemClock.elapsedRealtime() - mPrefs.getLong("startTimeDevice", 0) + mPrefs.getLong("startTimeServer", 0) - user.getLastCheckInTime()) / 1000);
				// elapsedRealtime minus startTimeDevice is the time since that stored instant, and
				// adding startTimeServer turns it into the current server time. Subtracting the
				// last check-in and dividing by 1000 gives seconds. Integer division truncates
				// each unit: 7500 s gives 125 min, 2 h and 0 days.
				int sinceMin = sinceSec / 60;
				int sinceHour = sinceMin / 60;
				int sinceDays = sinceHour / 24;
				// The largest non-zero unit wins, and the singular word is used only for exactly
				// 1. Example: 7500 s reaches the "hours" branch with 2. Anything under one minute,
				// zero or negative included, ends in a seconds branch.
				if (sinceDays == 1) {
					since.setText(getString(R.string.news_text_event_since) + sinceDays + " " + getString(R.string.day) + getString(R.string.news_text_event_ago));
				} else if (sinceDays > 0) {
					since.setText(getString(R.string.news_text_event_since) + sinceDays + " " + getString(R.string.days) + getString(R.string.news_text_event_ago));
				} else if (sinceHour == 1) {
					since.setText(getString(R.string.news_text_event_since) + sinceHour + " " + getString(R.string.hour) + getString(R.string.news_text_event_ago));
				} else if (sinceHour > 0) {
					since.setText(getString(R.string.news_text_event_since) + sinceHour + " " + getString(R.string.hours) + getString(R.string.news_text_event_ago));
				} else if (sinceMin == 1) {
					since.setText(getString(R.string.news_text_event_since) + sinceMin + " " + getString(R.string.minute) + getString(R.string.news_text_event_ago));
				} else if (sinceMin > 0) {
					since.setText(getString(R.string.news_text_event_since) + sinceMin + " " + getString(R.string.minutes) + getString(R.string.news_text_event_ago));
				} else if (sinceSec == 1) {
					since.setText(getString(R.string.news_text_event_since) + sinceSec + " " + getString(R.string.second) + getString(R.string.news_text_event_ago));
				} else {
					since.setText(getString(R.string.news_text_event_since) + sinceSec + " " + getString(R.string.seconds) + getString(R.string.news_text_event_ago));
				}
			}
			// Only attached fragments found by their tag are refreshed, so a missing or detached
			// one is skipped.
			if (isLoggedUser) {
				ProfileFavsFragment favFragment = (ProfileFavsFragment) getSupportFragmentManager().findFragmentByTag("Favs");
				if (favFragment != null && !favFragment.isDetached()) {
					favFragment.updateDisplay();
				}
				ProfileFriendsFragment friendFragment = (ProfileFriendsFragment) getSupportFragmentManager().findFragmentByTag("Friends");
				if (friendFragment != null && !friendFragment.isDetached()) {
					friendFragment.updateDisplay();
				}
			} else {
				// The block label is computed again on every resume, so a change made elsewhere
				// shows here.
				blocked = UserFactory.getUser().isBloqueado(user.getIdLC());
				TextView block = (TextView) findViewById(R.id.friendBlock);
				block.setText(blocked ? R.string.unblock_user : R.string.block_user);
				block.setOnClickListener(blockListener);
				TextView delete = (TextView) findViewById(R.id.friendDelete);
				// For a non-friend the invite button is shown and delete is hidden. For a friend
				// delete is shown, and the invite button's visibility is left untouched.
				if (!UserFactory.getUser().isFriend(this.user.getIdLC())) {
					Button invite = (Button) findViewById(R.id.friendProfileInvite);
					invite.setVisibility(View.VISIBLE);
					invite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestFriendship(user.getIdLC());
							EasyTracker.getTracker().trackEvent("Click", "Invitar amigo en perfil amigo", user.getIdLC(), 0);
						}
					});
					delete.setVisibility(View.GONE);
				} else {
					delete.setVisibility(View.VISIBLE);
					delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDeleteDialog();
						}
					});
				}
				TextView send = (TextView) findViewById(R.id.sendMsgProfile);
				// Messaging is hidden only when getAddedFriend gives null and isMsgDesconocido is
				// false. Every other combination shows the button.
				if (UserFactory.getUser().getAddedFriend(this.user.getIdLC()) == null && !this.user.isMsgDesconocido()) {
					send.setVisibility(View.GONE);
				} else {
					send.setVisibility(View.VISIBLE);
					send.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(LiveClubsProfileActivity.this, LiveClubsConversationActivity.class);
							intent.putExtra("idFriend", user.getIdLC());
							intent.putExtra("nameFriend", user.getUsername());
							intent.putExtra("urlFriend", user.getImage());
							startActivity(intent);
						}
					});
				}
				// This fragment is added by setUserLoadedData, so on the first pass in "idUser"
				// mode it may not be found yet.
				ProfileFriendFavsFragment favFragment = (ProfileFriendFavsFragment) getSupportFragmentManager().findFragmentByTag("FriendFavs");
				if (favFragment != null && !favFragment.isDetached()) {
					favFragment.updateDisplay();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open sliding menu is closed first. Only when none is open does Back leave the screen.
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Builds the left options menu and the right friends menu with its search box, and wires the
	 * top bar buttons. It is called only for the own profile.
	 */
	private void configureMenu() {
		this.menu = new SlidingMenu(this);
		this.menu.setMode(SlidingMenu.LEFT_RIGHT);
		// With no touch mode above, swiping the content does not open either menu, so they open
		// only from the buttons.
		this.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		this.menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		this.menu.setShadowWidthRes(R.dimen.shadow_width);
		this.menu.setShadowDrawable(R.drawable.shadow);
		this.menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
		this.menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		this.menu.setMenu(R.layout.slide_menu_list);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The city id is stored as a string preference and defaults to "1".
		int citySelected = Integer.valueOf(pref.getString(getString(R.string.preference_city_key), "1"));
		// The cameras option is offered (MODE_CAM) only when the selected city has at least one club
		// with a camera.
		int menuMode = LiveClubsCacheFactory.getCache().clubsWithCamera(citySelected).isEmpty() ? SlidingHomeMenuAdapter.MODE_NO_CAM : SlidingHomeMenuAdapter.MODE_CAM;
		this.slideAdapter = new SlidingHomeMenuAdapter(this, this, menuMode);
		ListView menuList = (ListView) this.menu.findViewById(R.id.slideMenuList);
		menuList.setAdapter(slideAdapter);
		menuList.setOnItemClickListener(slideAdapter);
		this.menu.setSecondaryMenu(R.layout.slide_friends_list);
		this.menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		// These listeners use secondaryMenuOpened to tell the right (friends) menu from the left
		// one.
		this.menu.setOnOpenedListener(slideMenuOpenedListener);
		this.menu.setOnClosedListener(slideMenuClosedListener);
		ImageView menuImg = (ImageView) findViewById(R.id.menuBtnImg);
		menuImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});
		ImageView friendsImg = (ImageView) findViewById(R.id.friendsBtnImg);
		friendsImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before opening so that onOpened treats this as the friends menu. The left
				// button never sets it.
				secondaryMenuOpened = true;
				menu.showSecondaryMenu();
			}
		});
		// One listener serves all three top buttons and gets the application context.
		this.menuListener = new LiveClubsMenuBtnListener(getApplicationContext());
		ImageView msgBtn = (ImageView) findViewById(R.id.msgBtnImg);
		msgBtn.setOnClickListener(this.menuListener);
		ImageView notifBtn = (ImageView) findViewById(R.id.notifBtnImg);
		notifBtn.setOnClickListener(this.menuListener);
		ImageView freqBtn = (ImageView) findViewById(R.id.freqBtnImg);
		freqBtn.setOnClickListener(this.menuListener);
		slideFriendAdapter = new SlidingHomeFriendsAdapter(this, this);
		final ListView friendsList = (ListView) this.menu.findViewById(R.id.slideFriendsList);
		friendsList.setAdapter(slideFriendAdapter);
		friendsList.setOnItemClickListener(slideFriendAdapter);
		slideSearchAdapter = new SlidingSearchFriendsAdapter(this, this);
		EditText searchFriends = (EditText) this.menu.findViewById(R.id.slideFriendsSearch);
		searchFriends.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text restores the friends list. With 1 or 2 characters the search adapter
				// is shown but no search starts and slideInSearch is not changed. From 3
				// characters on, each change starts a search. Example: "an" only switches
				// adapters, while "ann" searches.
				if (s.length() < 1) {
					slideInSearch = false;
					friendsList.setAdapter(slideFriendAdapter);
					friendsList.setOnItemClickListener(slideFriendAdapter);
				} else {
					friendsList.setAdapter(slideSearchAdapter);
					friendsList.setOnItemClickListener(slideSearchAdapter);
					if (s.length() > 2) {
						slideInSearch = true;
						slideSearchAdapter.startSearching(s.toString());
					}
				}
			}
		});
	}

	/**
	 * True from a friends-button click until the next menu close. It is read by the opened and
	 * closed listeners.
	 */
	protected boolean secondaryMenuOpened = false;
	/**
	 * True while a search of 3 or more characters is shown, so that reopening the menu does not
	 * overwrite the results with the friends list.
	 */
	protected boolean slideInSearch = false;

	private SlidingMenu.OnOpenedListener slideMenuOpenedListener = new SlidingMenu.OnOpenedListener() {
		@Override
		public void onOpened() {
			// Only the right menu is tracked and refreshed. Opening the left one does nothing
			// here.
			if (secondaryMenuOpened) {
				EasyTracker.getTracker().trackEvent("Click", "Ver menú lateral de amigos", "", 0);
				if (!slideInSearch) {
					slideFriendAdapter.onAdapterShowing();
				}
			}
		}
	};

	private SlidingMenu.OnClosedListener slideMenuClosedListener = new SlidingMenu.OnClosedListener() {
		@Override
		public void onClosed() {
			// Cleared on every close, so a later left-menu open is not taken for the friends menu.
			if (secondaryMenuOpened) {
				secondaryMenuOpened = false;
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on each focus change, both gaining and losing it, and only for the own profile. The
		// location array is reused, but each Point copies its values before the next call
		// overwrites them.
		if (this.isLoggedUser) {
			int[] location = new int[2];
			ImageView notifBtn = (ImageView) findViewById(R.id.notifBtnImg);
			notifBtn.getLocationOnScreen(location);
			notifPosition = new Point();
			notifPosition.x = location[0];
			notifPosition.y = location[1];
			notifBtn.setTag(notifPosition);
			ImageView msgBtn = (ImageView) findViewById(R.id.msgBtnImg);
			msgBtn.getLocationOnScreen(location);
			msgPosition = new Point();
			msgPosition.x = location[0];
			msgPosition.y = location[1];
			msgBtn.setTag(msgPosition);
			ImageView freqBtn = (ImageView) findViewById(R.id.freqBtnImg);
			freqBtn.getLocationOnScreen(location);
			fReqPosition = new Point();
			fReqPosition.x = location[0];
			fReqPosition.y = location[1];
			freqBtn.setTag(fReqPosition);
		}
	}

	@Override
	public void onSlideMenuOptionClicked(int optionSelected) {
		menu.showContent();
		// Choosing the profile option does nothing more than close the menu, since this screen is
		// already shown.
		if (SlidingHomeMenuAdapter.PROF_ID != optionSelected) {
			Runnable r = null;
			// Each option builds its intent now, but the intent is started only from the runnable
			// posted below.
			switch (optionSelected) {
			case SlidingHomeMenuAdapter.CLUBS_ID: {
				final Intent intent = new Intent(this, LiveClubsContentsListActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.CLUBS_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.EVENTS_ID: {
				final Intent intent = new Intent(this, LiveClubsContentsListActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.EVENTS_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.PROMOS_ID: {
				final Intent intent = new Intent(this, LiveClubsContentsListActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.PROMOS_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.CAM_ID: {
				final Intent intent = new Intent(this, LiveClubsContentsListActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.CAM_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.MAP_ID: {
				final Intent intent = new Intent(this, LiveClubsMapActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.MAP_ID);
				// Map and Feed clear the task top and finish this screen. The other options leave
				// it on the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
						finish();
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.FEED_ID: {
				final Intent intent = new Intent(this, LiveClubsMapActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.FEED_ID);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				EasyTracker.getTracker().trackEvent("Click", "Ver feed", "", 0);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
						finish();
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.FRIENDS_ID: {
				final Intent intent = new Intent(this, LiveClubsFriendsTabActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.FRIENDS_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.MESSAGES_ID: {
				final Intent intent = new Intent(this, LiveClubsContentsListActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.MESSAGES_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			case SlidingHomeMenuAdapter.SETT_ID: {
				final Intent intent = new Intent(this, LiveClubsPreferencesActivity.class);
				intent.putExtra("idOption", SlidingHomeMenuAdapter.SETT_ID);
				r = new Runnable() {
					public void run() {
						startActivity(intent);
					}
				};
				break;
			}
			}
			// An option id not listed above leaves r null, so nothing is started.
			if (r != null) {
				// The start is delayed by SLIDE_MENU_VELOCITY milliseconds on this screen's
				// handler.
				handler.postDelayed(r, SlidingHomeMenuAdapter.SLIDE_MENU_VELOCITY);
			}
		}
	}

	@Override
	public void onFriendMenuClicked(final String idUser) {
		// Opens a new instance of this screen in "idUser" mode for the chosen friend, after the
		// same kind of delay.
		menu.showContent();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(LiveClubsProfileActivity.this, LiveClubsProfileActivity.class);
				i.putExtra("idUser", idUser);
				startActivity(i);
			}
		}, SlidingHomeFriendsAdapter.SLIDE_MENU_VELOCITY);
	}

	/**
	 * POSTs the logged user's id, token and installation id with the target id, and the reply
	 * arrives as FRIENDSHIP_REQ_OK. The progress dialog is dismissed by the handler, or here if
	 * the JSON cannot be built or the call throws.
	 */
	protected void requestFriendship(String idAmigo) {
		final RestClient client = new RestClient(this);
		dialog.show();
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idUsuarioAmigo", idAmigo);
			client.setJSON(holder);
			new Thread() {
				public void run() {
					try {
						client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_req_friendsh), handler, HandlerMessages.FRIENDSHIP_REQ_OK);
					} catch (Exception e) {
						dialog.dismiss();
						Log.e("", "Excepcion al llamar al servidor para solicitar amistad", e);
					}
				}
			}.start();
		} catch (JSONException e) {
			dialog.dismiss();
			Log.e("", "Excepcion al construir el JSON", e);
		}
	}

	/**
	 * GETs the shown user's friends, sending the ids and token as headers rather than a body. The
	 * reply arrives as FRIENDS_OK.
	 */
	private void loadFriends() {
		final RestClient client = new RestClient(this);
		client.clearClient();
		client.addHeader("idUsuario", user.getIdLC());
		client.addHeader("i", Installation.id(this));
		client.addHeader("t", mPrefs.getString("tokenLC", null));
		new Thread() {
			public void run() {
				try {
					client.execute(RestClient.RequestMethod.GET, getString(R.string.ip_friends_of_friend), handler, HandlerMessages.FRIENDS_OK);
				} catch (Exception e) {
					Log.e("", "Error executing request", e);
				}
			}
		}.start();
	}

	/**
	 * Same header scheme for the shown user's favourite clubs, with the reply as FAVS_LOADED. It
	 * is called only from the FRIENDS_OK handling, both on success and when parsing fails.
	 */
	private void loadUserFavourites() {
		final RestClient client = new RestClient(this);
		client.clearClient();
		client.addHeader("idUsuario", user.getIdLC());
		client.addHeader("i", Installation.id(this));
		client.addHeader("t", mPrefs.getString("tokenLC", null));
		new Thread() {
			public void run() {
				try {
					client.execute(RestClient.RequestMethod.GET, getString(R.string.ip_fav), handler, HandlerMessages.FAVS_LOADED);
				} catch (Exception e) {
					Log.e("", "Error al obtener los favoritos", e);
				}
			}
		}.start();
	}

	/**
	 * Asks for confirmation first. Only "yes" sends the removal, and "no" just cancels the dialog.
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(LiveClubsProfileActivity.this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.delete_sure)).setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteFriendship();
			}
		}).setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).setIcon(R.drawable.lc_app_icon).create().show();
	}

	/**
	 * The body names the logged user and the shown user, and the reply arrives as DEL_FRIEND_OK.
	 */
	private void deleteFriendship() {
		final RestClient client = new RestClient(this);
		dialog.show();
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idUsuarioAmigo", user.getIdLC());
			client.setJSON(holder);
			new Thread() {
				public void run() {
					try {
						client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_del_friend), handler, HandlerMessages.DEL_FRIEND_OK);
					} catch (Exception e) {
						dialog.dismiss();
						Log.e("", "Excepcion al llamar al servidor para eliminar amistad", e);
					}
				}
			}.start();
		} catch (JSONException e) {
			dialog.dismiss();
			Log.e("", "Excepcion al construir el JSON", e);
		}
	}

	/**
	 * Same body as deleteFriendship, sent to the block address, with the reply as BLOCK_USER.
	 */
	private void blockUser() {
		final RestClient client = new RestClient(this);
		dialog.show();
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idUsuarioAmigo", user.getIdLC());
			client.setJSON(holder);
			new Thread() {
				public void run() {
					try {
						client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_block_user), handler, HandlerMessages.BLOCK_USER);
					} catch (Exception e) {
						dialog.dismiss();
						Log.e("", "Excepcion al llamar al servidor para bloquear usuario", e);
					}
				}
			}.start();
		} catch (JSONException e) {
			dialog.dismiss();
			Log.e("", "Excepcion al construir el JSON", e);
		}
	}

	/**
	 * Mirror of blockUser, sent to the unblock address, with the reply as UNBLOCK_USER.
	 */
	private void unblockUser() {
		final RestClient client = new RestClient(this);
		dialog.show();
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idUsuarioAmigo", user.getIdLC());
			client.setJSON(holder);
			new Thread() {
				public void run() {
					try {
						client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_unblock_user), handler, HandlerMessages.UNBLOCK_USER);
					} catch (Exception e) {
						dialog.dismiss();
						Log.e("", "Excepcion al llamar al servidor para desbloquear usuario", e);
					}
				}
			}.start();
		} catch (JSONException e) {
			dialog.dismiss();
			Log.e("", "Excepcion al construir el JSON", e);
		}
	}

	/**
	 * Because blocked is updated by the replies, a second tap after a successful block sends an
	 * unblock.
	 */
	private View.OnClickListener blockListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (blocked) {
				unblockUser();
			} else {
				blockUser();
			}
		}
	};

	final void showUserDialog(final LiveClubsUser user) {
		ProfileFriendDialog dialog = new ProfileFriendDialog(this, user);
		dialog.show();
	}

	/**
	 * The field is prefilled with the current state and the cursor is placed at its end.
	 */
	private void showStateDialog() {
		final EditText input = new EditText(this);
		input.setText(this.user.getUserState());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setHint(R.string.share_msg_friends);
		input.setLines(1);
		input.setSelection(input.getText().length());
		AlertDialog.Builder alert = new AlertDialog.Builder(LiveClubsProfileActivity.this).setTitle(getString(R.string.share_user_state)).setView(input).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).setIcon(R.drawable.lc_app_icon);
		final AlertDialog dialog = alert.create();
		dialog.show();
		// Replaces the default listener so the dialog stays open on invalid input
		Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uState = input.getText().toString();
				// A state is accepted only with 1 to 75 characters. An empty text or one of 76 or
				// more shows an error toast and leaves the dialog open. Spaces alone pass the
				// check.
				if (uState.length() > 75 || uState.equals("")) {
					Toast.makeText(LiveClubsProfileActivity.this, R.string.status_error, Toast.LENGTH_SHORT).show();
				} else {
					// The local model and label change before the server answers. A failed reply
					// only shows a toast and does not roll them back.
					user.setUserState(uState);
					state.setText(uState);
					state.postInvalidate();
					dialog.dismiss();
					commitUserState(uState);
				}
			}
		});
	}

	/**
	 * Asks the Facebook Graph API for the user's "cover" field. When a cover object comes back,
	 * its "source" picture is loaded into coverPic on the UI thread. Any failure is only logged,
	 * and the cover keeps its current image.
	 */
	public void loadCoverPicture() {
		new Thread() {
			public void run() {
				try {
					String s = "http://graph.facebook.com/" + user.getIdFB() + "?fields=cover";
					s = RestClient.getHttpConnection(s, RestClient.RequestMethod.GET, null);

					JSONObject json = new JSONObject(s);
					JSONObject cover = json.optJSONObject("cover");
					if (cover != null) {
						final String coverSource = cover.getString("source");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloader.download(coverSource, coverPic);
							}
						});
					}
				} catch (Exception e) {
					Log.e("ERROR", "Cagada en algo", e);
				}
			}
		}.start();
	}

	/**
	 * Sends the new state text. The reply arrives as USER_OK, and a send failure is reported on the
	 * UI thread.
	 */
	private void commitUserState(final String state) {
		final RestClient client = new RestClient(this);
		dialog.show();
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			holder.put("tokenLC", mPrefs.getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("estado", state);
			// org.json's put with a null value removes the key, so "msgDesconocido" is not sent at
			// all.
			holder.put("msgDesconocido", null);
		} catch (JSONException e) {
			dialog.dismiss();
			Log.e("PERFIL", "Excepcion al construir el JSON", e);
		}
		client.setJSON(holder);
		new Thread() {
			public void run() {
				try {
					client.execute(RestClient.RequestMethod.POST, getString(R.string.ip_update_properties), handler, HandlerMessages.USER_OK);
				} catch (Exception e) {
					Log.e("PERFIL", "Excepcion al cambiar el estado del usuario", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(LiveClubsProfileActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * type 0 is notifications, 1 is friend requests and 2 is messages. When
	 * menuListener.notifyAdapter returns false, the matching button gets its badge image. The
	 * image change goes through runOnUiThread, which runs it at once on the UI thread or queues it
	 * from another thread. A friend request also reloads the friend lists, and other types do
	 * nothing.
	 */
	public void notify(int type) {
		if (this.isLoggedUser) {
			if (!this.menuListener.notifyAdapter(type)) {
				switch (type) {
				case 0:
					if (!this.menuListener.notifyAdapter(type)) {
						final ImageView image = (ImageView) findViewById(R.id.notifBtnImg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(R.drawable.notif_btn_badge);
								image.invalidate();
							}
						});
					}
					break;
				case 2:
					if (!this.menuListener.notifyAdapter(type)) {
						final ImageView image = (ImageView) findViewById(R.id.msgBtnImg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(R.drawable.msg_btn_badge);
								image.invalidate();
							}
						});
					}
					break;
				case 1:
					if (!this.menuListener.notifyAdapter(type)) {
						final ImageView image = (ImageView) findViewById(R.id.freqBtnImg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(R.drawable.freq_btn_badge);
								image.invalidate();
							}
						});
					}
					new ReloadFriendsTask(this, null, null).execute();
					break;
				}
			}
		}
	}

	/**
	 * Fetches a user by id for "idUser" mode. Any failure, including a missing token or reply,
	 * yields null, and then onPostExecute only closes the dialog.
	 */
	private class LoadUserTask extends RalveTiaAsyncTask<String, Void, LiveClubsUser> {
		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected LiveClubsUser doInBackground(String... params) {
			LiveClubsUser user = null;
			try {
				String id = params[0];
				String url = getString(R.string.ip_user_by_id) + "/";
				// URLEncoder writes a space as "+", so each "+" becomes "%20". Example: "a b"
				// becomes "a+b" and then "a%20b". A literal plus is already "%2B" and is
				// unaffected.
				url += "idUsuario=" + URLEncoder.encode(id, "UTF-8").replaceAll("\\+", "%20");
				url += "&i=" + URLEncoder.encode(Installation.id(LiveClubsProfileActivity.this), "UTF-8").replaceAll("\\+", "%20");
				url += "&t=" + URLEncoder.encode(mPrefs.getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");
				String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
				if (output != null) {
					Log.d(getClass().getSimpleName(), output);
				}
				LiveClubsJSONParser parser = new LiveClubsJSONParser();
				JSONObject json = new JSONObject(output);
				user = parser.parseGenUserAttributes(json);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error al buscar usuarios", e);
			}
			return user;
		}

		@Override
		protected void onPostExecute(LiveClubsUser u) {
			dialog.dismiss();
			// The views are filled first, then setUserLoadedData starts the friend request and
			// adds the favourites fragment.
			if (u != null) {
				user = u;
				updateUserData();
				setUserLoadedData();
			}
		}
	}

	/**
	 * Static, with a weak reference, so that queued messages do not hold a closed screen through
	 * the handler itself.
	 */
	static class ProfileHandler extends Handler {
		private final WeakReference<LiveClubsProfileActivity> mActivity;

		ProfileHandler(LiveClubsProfileActivity act) {
			mActivity = new WeakReference<LiveClubsProfileActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			final LiveClubsProfileActivity act = mActivity.get();
			LiveClubsJSONParser parser = new LiveClubsJSONParser();
			// Replies come as msg.obj. Nothing is handled without the screen or its client.
			if (act != null && act.client != null) {
				switch (msg.what) {
				// optString gives "" for a missing field, so any reply without "mensaje" equal to
				// "OK" shows the error toast.
				case HandlerMessages.USER_OK:
					try {
						act.dialog.dismiss();
						JSONObject res = new JSONObject((String) msg.obj);
						if (!res.optString("mensaje").equals("OK")) {
							Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						act.dialog.dismiss();
						e.printStackTrace();
					}
					break;
				// Parsed clubs go to the friend favourites fragment only if it is attached. A
				// reply that is not valid JSON is only logged.
				case HandlerMessages.FAVS_LOADED:
					Log.d("ESTA ES LA LISTA DE LOCALES FAVORITOS DEL AMIGO", (String) msg.obj);
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						List<LiveClub> favs = parser.parseClubsList(json);
						ProfileFriendFavsFragment favFragment = (ProfileFriendFavsFragment) act.getSupportFragmentManager().findFragmentByTag("FriendFavs");
						if (favFragment != null && !favFragment.isDetached()) {
							favFragment.setFavourites(favs);
						}
					} catch (JSONException e) {
						Log.e("", "Error al recuperar la lista de favoritos (o no tiene)", e);
					}
					break;
				case HandlerMessages.FRIENDSHIP_REQ_OK:
					Log.d("REQUEST FRIEND", (String) msg.obj);
					try {
						act.dialog.dismiss();
						JSONObject res = new JSONObject((String) msg.obj);
						// On success the request is recorded in the logged user's model, and the
						// invite button is swapped for delete.
						if (res.optString("mensaje").equals("OK")) {
							UserFactory.getUser().requestFriend(act.user);
							Button invite = (Button) act.findViewById(R.id.friendProfileInvite);
							invite.setVisibility(View.GONE);
							TextView delete = (TextView) act.findViewById(R.id.friendDelete);
							delete.setVisibility(View.VISIBLE);
							Toast.makeText(act, R.string.friend_state_requested, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, "Error al enviar solicitud", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						act.dialog.dismiss();
						e.printStackTrace();
					}
					break;
				// Redraws the shown user's friend count and list from the reply, then loads
				// favourites. Tapping the logged user in that list opens no dialog, though the
				// click is still tracked.
				case HandlerMessages.FRIENDS_OK:
					try {
						JSONObject holder = new JSONObject((String) msg.obj);
						List<LiveClubsUser> fList = parser.parseGenUsersList(holder);
						TextView friendsNumber = (TextView) act.findViewById(R.id.linearFriendsText);
						friendsNumber.setText(act.getString(R.string.friend_added) + " (" + fList.size() + ")");
						HorizontalListView friends = (HorizontalListView) act.findViewById(R.id.profileFriendsList);
						friends.setAdapter(new PeopleInClubImageAdapter(act, fList));
						friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								LiveClubsUser user = (LiveClubsUser) arg0.getAdapter().getItem(arg2);
								if (!user.getIdLC().equals(UserFactory.getUser().getIdLC())) {
									act.showUserDialog(user);
								}
								EasyTracker.getTracker().trackEvent("Click", "Amigo en perfil amigo", user.getIdLC(), 0);
							}
						});
						act.loadUserFavourites();
					} catch (JSONException e) {
						// An unparsable reply shows the no-friends text and still continues to the
						// favourites request.
						TextView friendsNumber = (TextView) act.findViewById(R.id.linearFriendsText);
						friendsNumber.setText(act.getString(R.string.no_friends));
						act.loadUserFavourites();
						Log.e("", "Error al recuperar los amigos (o no tiene)", e);
					}
					break;
				case HandlerMessages.MSG_SENT:
					act.dialog.dismiss();
					try {
						JSONObject res = new JSONObject((String) msg.obj);
						Log.d("", res.toString());
						// getString throws when "mensaje" is missing, and the empty catch below
						// then leaves the screen without any toast.
						if (res.getString("mensaje").equals("OK")) {
							Toast.makeText(act, R.string.message_sent, Toast.LENGTH_SHORT).show();
						} else if (res.getString("mensaje").equals("NOT_ALLOWED")) {
							Toast.makeText(act, R.string.user_changed, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
					break;
				case HandlerMessages.DEL_FRIEND_OK:
					Log.d("DELETE FRIEND", (String) msg.obj);
					try {
						act.dialog.dismiss();
						JSONObject res = new JSONObject((String) msg.obj);
						// After removal, messaging stays available only if the user accepts
						// messages from strangers, matching the rule in updateUserData. The friend
						// list is then fetched again.
						if (res.optString("mensaje").equals("OK")) {
							UserFactory.getUser().deleteFriend(act.user);
							TextView delete = (TextView) act.findViewById(R.id.friendDelete);
							delete.setVisibility(View.GONE);
							Button invite = (Button) act.findViewById(R.id.friendProfileInvite);
							invite.setVisibility(View.VISIBLE);
							invite.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									act.requestFriendship(act.user.getIdLC());
									EasyTracker.getTracker().trackEvent("Click", "Invitar amigo en perfil amigo", act.user.getIdLC(), 0);
								}
							});
							TextView send = (TextView) act.findViewById(R.id.sendMsgProfile);
							if (act.user.isMsgDesconocido()) {
								send.setVisibility(View.VISIBLE);
								send.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(act, LiveClubsConversationActivity.class);
										intent.putExtra("idFriend", act.user.getIdLC());
										intent.putExtra("nameFriend", act.user.getUsername());
										intent.putExtra("urlFriend", act.user.getImage());
										act.startActivity(intent);
									}
								});
							} else {
								send.setVisibility(View.GONE);
							}
							act.loadFriends();
						} else {
							Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						act.dialog.dismiss();
						e.printStackTrace();
					}
					break;
				case HandlerMessages.BLOCK_USER:
					Log.d("BLOCK USER", (String) msg.obj);
					try {
						act.dialog.dismiss();
						JSONObject res = new JSONObject((String) msg.obj);
						// On success the flag, the model's block list and the label change
						// together, so the next tap unblocks.
						if (res.optString("mensaje").equals("OK")) {
							act.blocked = true;
							UserFactory.getUser().addBloqueado(act.user.getIdLC());
							TextView blocks = (TextView) act.findViewById(R.id.friendBlock);
							blocks.setText(R.string.unblock_user);
							Toast.makeText(act, R.string.block_user_ok, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						act.dialog.dismiss();
						e.printStackTrace();
					}
					break;
				case HandlerMessages.UNBLOCK_USER:
					Log.d("UNBLOCK USER", (String) msg.obj);
					try {
						act.dialog.dismiss();
						JSONObject res = new JSONObject((String) msg.obj);
						// Mirror of BLOCK_USER: the flag, the block list and the label all return
						// to the unblocked state.
						if (res.optString("mensaje").equals("OK")) {
							act.blocked = false;
							UserFactory.getUser().removeBloqueado(act.user.getIdLC());
							TextView blocks = (TextView) act.findViewById(R.id.friendBlock);
							blocks.setText(R.string.block_user);
							Toast.makeText(act, R.string.unblock_user_ok, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show();
						act.dialog.dismiss();
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Counts unread items off the UI thread. The array is ordered promos, messages, requests,
	 * which map to the notification, message and friend-request buttons. Badges are only ever
	 * added here, never removed.
	 */
	private class NotReadNotifsTask extends RalveTiaAsyncTask<Void, Void, Integer[]> {
		@Override
		protected Integer[] doInBackground(Void... params) {
			PendingNotifications pending = LaunchUtils.loadNotifications(getApplicationContext());
			int msgs = pending.countNotReadMsg();
			int promos = pending.countNotReadPromos();
			int reqs = pending.countNotReadRequests();
			return new Integer[] { promos, msgs, reqs };
		}

		@Override
		protected void onPostExecute(Integer[] counters) {
			if (counters[0] > 0) {
				ImageView image = (ImageView) findViewById(R.id.notifBtnImg);
				image.setImageResource(R.drawable.notif_btn_badge);
				image.invalidate();
			}
			if (counters[1] > 0) {
				ImageView image = (ImageView) findViewById(R.id.msgBtnImg);
				image.setImageResource(R.drawable.msg_btn_badge);
				image.invalidate();
			}
			if (counters[2] > 0) {
				ImageView image = (ImageView) findViewById(R.id.freqBtnImg);
				image.setImageResource(R.drawable.freq_btn_badge);
				image.invalidate();
			}
		}
	}
}
