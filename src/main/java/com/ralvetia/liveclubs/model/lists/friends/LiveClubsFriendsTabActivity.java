/*
 * Shows the user's friends and pending friend requests in two tabs, inside a left/right sliding
 * menu. The left menu opens other screens and the right menu lists or searches friends. onCreate
 * builds the tabs, the top search box and the menu. onResume publishes the instance in the static
 * activity field, loads the user and caches if they are absent, refreshes the visible tab, and
 * counts unread items in the background to set header badges. notify(int) handles incoming events:
 * it sets badges, and for type 1 it also reloads friends through ReloadFriendsTask, locking the
 * tabs until that task finishes.
 */
package com.ralvetia.liveclubs.model.lists.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.fragment.AddedFriendsListFragment;
import com.ralvetia.liveclubs.model.lists.friends.fragment.PendingFriendsListFragment;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;
import com.ralvetia.liveclubs.utils.view.external.MyFragmentTabHost;

import java.util.regex.Pattern;

public class LiveClubsFriendsTabActivity extends RalveTiaFragmentActivity 
										 implements SlidingHomeMenuAdapter.OnSlideMenuOptionClickListener,
													SlidingHomeFriendsAdapter.OnFriendMenuClickListener {
	/**
	 * Set to true only by the friends button, just before the right-hand menu is shown, so the
	 * opened listener can tell that side apart; the closed listener resets it.
	 */
	protected boolean secondaryMenuOpened = false;
	/**
	 * True once the slide search box holds three or more characters, and false once it is emptied;
	 * with one or two characters it keeps its last value. While true, opening the right menu does
	 * not refresh the friends adapter.
	 */
	protected boolean slideInSearch = false;
	/**
	 * Filled from the "idUser" extra only when "showRequests" is true, and null otherwise.
	 */
	public String id = null;;
	
	private SlidingMenu menu;
	private Handler handler;
	private SlidingHomeMenuAdapter slideAdapter;
	private SlidingHomeFriendsAdapter slideFriendAdapter;
	private SlidingSearchFriendsAdapter slideSearchAdapter;
	private LiveClubsMenuBtnListener menuListener;
	
	private Point notifPosition;
	private Point msgPosition;
	private Point fReqPosition;
	
	/**
	 * Assigned in onResume and cleared in onPause, so it is non-null only while this screen is
	 * resumed.
	 */
	public static LiveClubsFriendsTabActivity activity = null;
	
	private MyFragmentTabHost tabHost;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The same hold animation is used for entering and leaving; onPause repeats it after
    	// super.onPause.
    	overridePendingTransition(R.anim.hold, R.anim.hold);
        setContentView(R.layout.friends_tabs);
        
        tabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        handler = new Handler();
        
        // Must run before the showRequests check, because tab index 1 exists only after both tabs
        // have been added.
        initTabs();

		if(getIntent().getBooleanExtra("showRequests",false)) {
        	tabHost.setCurrentTab(1);
        	
        	id = getIntent().getStringExtra("idUser");
        }
        
        EditText searchFriends = (EditText) findViewById(R.id.friendsSearch);
        searchFriends.addTextChangedListener(new TextWatcher() {
        	
			@Override
			public void afterTextChanged(Editable s) {
				
				// Switching to tab 0 first makes getCurrentTabTag return "simple", so the cast to
				// AddedFriendsListFragment matches the fragment that the search box filters.
				tabHost.setCurrentTab(0);
				AddedFriendsListFragment fr = (AddedFriendsListFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
				// Accents are stripped, the text is quoted and ".*" is appended, so it works as a
				// literal prefix: "José" matches as "Jose" followed by anything.
				fr.searchForFriends(Pattern.quote(AccentUtils.removeAccents(s.toString()))+".*");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
        });
        
		this.configureMenu();
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	LiveClubsFriendsTabActivity.activity = this;
    	// If either the user or the clubs cache is not loaded, all four stores are reloaded
    	// together from this context, keeping them consistent with each other.
    	if(!UserFactory.getUser().exists() || !LiveClubsCacheFactory.getCache().exists()) { 
    		UserFactory.load(this);
    		LiveClubsCacheFactory.load(this);
    		EventsCacheFactory.load(this);
    		PromosCacheFactory.load(this);
    	}
    	
    	// Refreshing the tab comes before the badge task, which only adds badges and never removes
    	// them.
    	this.updateCurrentTab();
		new NotReadNotifsTask().execute();
	}
    
    @Override
    public void onPause() {
    	// The stores are saved only when the screen is being hidden rather than finished, and the
    	// static reference is cleared in both cases.
    	if(!isFinishing()) { 
    		UserFactory.save(this);
    		LiveClubsCacheFactory.save(this);
    		EventsCacheFactory.save(this);
    		PromosCacheFactory.save(this);
    	}
    	
    	LiveClubsFriendsTabActivity.activity = null;
    	
    	super.onPause();
    	overridePendingTransition(R.anim.hold, R.anim.hold);
    }
    
    private void initTabs() {    	
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        // This applies only on SDK levels 12 and above; 0 is the no-dividers flag, which removes
        // the lines between the two tab indicators.
        if(Build.VERSION.SDK_INT > 11)
        	tabHost.getTabWidget().setShowDividers(0);
        // Tab order matters: index 0 is the added-friends fragment and index 1 is the pending one,
        // and updateCurrentTab and the showRequests path both depend on it.
        tabHost.addTab(tabHost.newTabSpec("simple").setIndicator(createTabView(this, getString(R.string.tab_friends))),
                AddedFriendsListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(createTabView(this, getString(R.string.tab_requests))),
        		PendingFriendsListFragment.class, null);
    }
    
    /**
     * Padding is converted from dp to pixels with rounding; at density 2.0, 40 dp gives
     * (int)(80.5) = 80 px and 6 dp gives 12 px. Only a label exactly equal to "Amigos" gets left
     * padding and the map selector; every other label gets right padding and the live selector.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding = (int) (40 * scale + 0.5f);
        int paddingHeight = (int) (6 * scale + 0.5f);
        
        if(text.equals("Amigos")){
        	view.setPadding(padding,paddingHeight,0,paddingHeight);
        	tv.setBackgroundResource(R.drawable.map_tab_text_selector);
        }else{
        	view.setPadding(0,paddingHeight,padding,paddingHeight);
        	tv.setBackgroundResource(R.drawable.live_tab_text_selector);
        }
        return view;
    }
    
	private void configureMenu() {
		
		// configure the SlidingMenu
	    menu = new SlidingMenu(this);
	    // The primary menu sits on the left and the secondary on the right. Because content
	    // touches are ignored, the menus are opened through the header buttons below.
	    menu.setMode(SlidingMenu.LEFT_RIGHT);
	    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	    menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
	    menu.setShadowWidthRes(R.dimen.shadow_width);
	    menu.setShadowDrawable(R.drawable.shadow);
	    menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
	    menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	    menu.setMenu(R.layout.slide_menu_list);
	    
	    // The city is stored as a string preference defaulting to "1" and parsed to an int. If no
	    // club in that city has a camera, the menu adapter is built in MODE_NO_CAM.
	    int citySelected = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.preference_city_key), "1"));
	    int cam = LiveClubsCacheFactory.getCache().clubsWithCamera(citySelected).isEmpty() ? SlidingHomeMenuAdapter.MODE_NO_CAM : SlidingHomeMenuAdapter.MODE_CAM;
	    
		// The activity is passed as the click listener, so option clicks come back to
		// onSlideMenuOptionClicked.
		slideAdapter = new SlidingHomeMenuAdapter(this, this, cam);
		
		final ListView slideMenuList = (ListView) menu.findViewById(R.id.slideMenuList); 
		slideMenuList.setAdapter(slideAdapter);
		
		slideMenuList.setOnItemClickListener(slideAdapter);
		
		menu.setSecondaryMenu(R.layout.slide_friends_list);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		
		menu.setOnOpenedListener(slideMenuOpenedListener);
		menu.setOnClosedListener(slideMenuClosedListener);
		
		ImageView btnImg = (ImageView) findViewById(R.id.menuBtnImg);
		btnImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				menu.showMenu();
			}
		});
		
		btnImg = (ImageView) findViewById(R.id.friendsBtnImg);
		btnImg.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				// The flag must be set before showSecondaryMenu so that onOpened already sees it
				// when the menu finishes opening.
				secondaryMenuOpened = true;
				menu.showSecondaryMenu();	
			}
		});
		
		// A single listener instance serves all three header buttons, and notify() asks the same
		// instance, through notifyAdapter, whether it handled an event.
		menuListener = new LiveClubsMenuBtnListener(getApplicationContext());
		
		btnImg = (ImageView) findViewById(R.id.msgBtnImg);
		btnImg.setOnClickListener(menuListener);
		
		btnImg = (ImageView) findViewById(R.id.notifBtnImg);
		btnImg.setOnClickListener(menuListener);
		
		btnImg = (ImageView) findViewById(R.id.freqBtnImg);
		btnImg.setOnClickListener(menuListener);
		
		// The friends adapter and the search adapter take turns on the same ListView; the search
		// box below swaps both the adapter and the item-click listener.
		slideFriendAdapter = new SlidingHomeFriendsAdapter(this, this);
		final ListView slideFriendsList = (ListView) menu.findViewById(R.id.slideFriendsList); 
		slideFriendsList.setAdapter(slideFriendAdapter);
		
		slideFriendsList.setOnItemClickListener(slideFriendAdapter);
		
		slideSearchAdapter = new SlidingSearchFriendsAdapter(this, this);
		
		EditText searchFriends = (EditText) menu.findViewById(R.id.slideFriendsSearch);
        searchFriends.addTextChangedListener(new TextWatcher() {
        	
			@Override
			public void afterTextChanged(Editable s) {
				// An empty box restores the friends list. One or two characters show the search
				// adapter without starting a search. Three or more start one, so "an" only swaps
				// the list while "ana" also searches.
				if(s.length()<1) {
					
					slideInSearch = false;
					slideFriendsList.setAdapter(slideFriendAdapter);
					slideFriendsList.setOnItemClickListener(slideFriendAdapter);
				} else {
					slideFriendsList.setAdapter(slideSearchAdapter);
					slideFriendsList.setOnItemClickListener(slideSearchAdapter);
					
					if(s.length() > 2) {
						slideInSearch = true;
						slideSearchAdapter.startSearching(s.toString());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
        });
	}
	
	/**
	 * Records the on-screen position of the three header buttons as Point tags on each button.
	 * This is recomputed on every focus change, because screen coordinates are only meaningful
	 * once the window is laid out. The location array is reused, but each value is copied into a
	 * fresh Point.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		final int[] location = new int[2];

		ImageView btn = (ImageView) findViewById(R.id.notifBtnImg);
		btn.getLocationOnScreen(location);
		
		notifPosition = new Point();
		notifPosition.x = location[0];
		notifPosition.y = location[1];
		btn.setTag(notifPosition);
		
		btn = (ImageView) findViewById(R.id.msgBtnImg);
		btn.getLocationOnScreen(location);
		
		msgPosition = new Point();
		msgPosition.x = location[0];
		msgPosition.y = location[1];
		btn.setTag(msgPosition);
		
		btn = (ImageView) findViewById(R.id.freqBtnImg);
		btn.getLocationOnScreen(location);
		
		fReqPosition = new Point();
		fReqPosition.x = location[0];
		fReqPosition.y = location[1];
		btn.setTag(fReqPosition);
	}
	
	/*
	 * LISTENERS PARA EL META-MENU,
	 * GESTIONA EL CLICK EN UNA OPCION
	 * 
	 * onSlideMenuOptionClicked() GESTIONA EL MENU
	 * LATERAL DE OPCIONES
	 * 
	 * onFriendMenuClicked() GESTIONA EL MENU
	 * LATERAL DE CONTACTOS
	 */
	
	@Override
    public void onBackPressed() {
        // An open menu of either side is closed first, and only a second back press leaves the
        // screen.
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
	}

	@Override
	public void onSlideMenuOptionClicked(final int optionSelected) {
		
		// The menu starts closing at once, and the chosen screen is started through the handler
		// SLIDE_MENU_VELOCITY milliseconds later.
		menu.showContent();
		
		// FRIENDS_ID is this screen, so choosing it only closes the menu.
		if(SlidingHomeMenuAdapter.FRIENDS_ID != optionSelected){
			Runnable r = null;
			switch(optionSelected){
			case SlidingHomeMenuAdapter.CLUBS_ID:
				final Intent clubsIntent = new Intent(this,LiveClubsContentsListActivity.class);
				clubsIntent.putExtra("idOption", SlidingHomeMenuAdapter.CLUBS_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(clubsIntent);
						
					}
				};
				break;

			case SlidingHomeMenuAdapter.EVENTS_ID:
				final Intent eventsIntent = new Intent(this,LiveClubsContentsListActivity.class);
				eventsIntent.putExtra("idOption", SlidingHomeMenuAdapter.EVENTS_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(eventsIntent);
					}
				};
				break;			
			
			case SlidingHomeMenuAdapter.PROMOS_ID:
				final Intent promosIntent = new Intent(this,LiveClubsContentsListActivity.class);
				promosIntent.putExtra("idOption", SlidingHomeMenuAdapter.PROMOS_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(promosIntent);
					}
				};
				break;			
				
			case SlidingHomeMenuAdapter.CAM_ID:
				final Intent camsIntent = new Intent(this,LiveClubsContentsListActivity.class);
				camsIntent.putExtra("idOption", SlidingHomeMenuAdapter.CAM_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(camsIntent);
					}
				};
				break;			
			
			// Map and feed both open LiveClubsMapActivity with CLEAR_TOP and NEW_TASK and then
			// finish this screen. The other options stack on top of it.
			case SlidingHomeMenuAdapter.MAP_ID:
				final Intent mapIntent = new Intent(this,LiveClubsMapActivity.class);
				mapIntent.putExtra("idOption", SlidingHomeMenuAdapter.MAP_ID);
				// Limpiar la ActivityStack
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
				final Intent feedIntent = new Intent(this,LiveClubsMapActivity.class);
				feedIntent.putExtra("idOption", SlidingHomeMenuAdapter.FEED_ID);
				// Limpiar la ActivityStack
				feedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// Google Analytics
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
				final Intent profileIntent = new Intent(this,LiveClubsProfileActivity.class);
				profileIntent.putExtra("idOption", SlidingHomeMenuAdapter.PROF_ID);
				
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(profileIntent);
					}
				};
				break;	
			
			case SlidingHomeMenuAdapter.MESSAGES_ID:
				final Intent messagesIntent = new Intent(this,LiveClubsContentsListActivity.class);
				messagesIntent.putExtra("idOption", SlidingHomeMenuAdapter.MESSAGES_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(messagesIntent);
					}
				};
				break;

			case SlidingHomeMenuAdapter.SETT_ID:
				final Intent settingsIntent = new Intent(this,LiveClubsPreferencesActivity.class);
				settingsIntent.putExtra("idOption", SlidingHomeMenuAdapter.SETT_ID);
				r = new Runnable() {
					
					@Override
					public void run() {
						startActivity(settingsIntent);
						
					}
					
				};
				break;

			// Unknown ids leave r null, so nothing is posted.
			default:
				break;
			}
			if(r != null){
				handler.postDelayed(r, SlidingHomeMenuAdapter.SLIDE_MENU_VELOCITY);	
			}
		}
	}
	
	@Override
	public void onFriendMenuClicked(final String idUser) {
		
		// The profile opens for the tapped friend's id after the same menu-closing delay used for
		// the option menu.
		menu.showContent();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent i = new Intent(LiveClubsFriendsTabActivity.this, LiveClubsProfileActivity.class);
				i.putExtra("idUser", idUser);
				startActivity(i);
			}
		}, SlidingHomeFriendsAdapter.SLIDE_MENU_VELOCITY);
	}
	
	public void updateCurrentTab() {
		// Index 0 maps to the added-friends fragment and any other index to the pending one.
		// findFragmentByTag returns null when that tab's fragment is not yet added, in which case
		// nothing reloads.
		int tab = tabHost.getCurrentTab();
		
		if(tab == 0) {
			AddedFriendsListFragment fr = (AddedFriendsListFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
			if(null != fr)
				fr.reloadFriends();
		} else {
			PendingFriendsListFragment fr = (PendingFriendsListFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
			if(null != fr)
				fr.reloadFriends();
		}
		
		
	}
	/*
	 * LISTENERS PARA LA GESTION DE NOTIFICACIONES
	 * 
	 * notify() GESTIONA LOS DISTINTOS TIPOS DE NOTIFICACIONES
	 * 
	 */
	
	public void notify(int type) {
		// Type 0 badges the notifications button, type 1 the friend-request button and type 2 the
		// messages button. The badge is set only when menuListener.notifyAdapter returns false. It
		// is applied through runOnUiThread so it reaches the UI thread; any other type value does
		// nothing.
		switch(type) {
		
		case 0:
			if(!menuListener.notifyAdapter(type)) {
				// Se carga un icono de notificacion en el gestor de notificaciones
				final ImageView image = (ImageView) findViewById(R.id.notifBtnImg);
				this.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						image.setImageResource(R.drawable.notif_btn_badge);
						image.invalidate();
					}
				});
			}
			break;

		case 1:
			if(!menuListener.notifyAdapter(type)) {
				// Se carga un icono de notificacion en el gestor de notificaciones
				final ImageView image = (ImageView) findViewById(R.id.freqBtnImg);
				
				this.runOnUiThread(new Runnable(){
	
					@Override
					
					public void run() {
						image.setImageResource(R.drawable.freq_btn_badge);
						image.invalidate();
					}
				});
			}
			
			// The start listener locks the tabs, and the finish listener unlocks them and
			// refreshes the visible tab, so tab changes are blocked while the friend lists are
			// replaced.
			ReloadFriendsTask.OnReloadFriendsStartListener stListener = 
					new ReloadFriendsTask.OnReloadFriendsStartListener() {
						
						@Override
						public void onReloadFriendsStarted() {
							lockTabs();		
						}
					};
			
			ReloadFriendsTask.OnReloadFriendsFinishListener fnListener = 
					new ReloadFriendsTask.OnReloadFriendsFinishListener() {
						
						@Override
						public void onReloadFriendsFinished() {
							unlockTabs();
							updateCurrentTab();
						}
					};
					
			ReloadFriendsTask rlTask = new ReloadFriendsTask(this, stListener, fnListener);
			rlTask.execute();
			break;
		case 2:
			if(!menuListener.notifyAdapter(type)) {
				// Se carga un icono de notificacion en el gestor de notificaciones
				final ImageView image = (ImageView) findViewById(R.id.msgBtnImg);
				this.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						image.setImageResource(R.drawable.msg_btn_badge);
						image.invalidate();
					}
				});
			}
			break;
		}
	}
	
	/**
	 * Counts unread items off the UI thread and returns them in the order promos, messages,
	 * requests. onPostExecute maps index 0 to the notifications button, 1 to messages and 2 to
	 * requests. It only sets badges, so {0, 3, 0} badges just the messages button and leaves the
	 * others as they were.
	 */
	private class NotReadNotifsTask extends RalveTiaAsyncTask<Void, Void, Integer[]> {

		@Override
		protected Integer[] doInBackground(Void... params) {
			PendingNotifications pending = LaunchUtils.loadNotifications(getApplicationContext());
			int msgs = pending.countNotReadMsg();
			int promos = pending.countNotReadPromos();
			int reqs = pending.countNotReadRequests();
			return new Integer[]{promos, msgs, reqs};
		}
		
        @Override
        protected void onPostExecute(Integer[] counters) {
        	
    		if(counters[0].intValue()>0) {
    			ImageView image = (ImageView) findViewById(R.id.notifBtnImg);
    			image.setImageResource(R.drawable.notif_btn_badge);
    			image.invalidate();
    		}
        	
    		if(counters[1].intValue()>0){
    			ImageView image = (ImageView) findViewById(R.id.msgBtnImg);
    			image.setImageResource(R.drawable.msg_btn_badge);
    			image.invalidate();
    		}
        	
    		if(counters[2].intValue()>0){
    			ImageView image = (ImageView) findViewById(R.id.freqBtnImg);
    			image.setImageResource(R.drawable.freq_btn_badge);
    			image.invalidate();
    		}
        }
	}
	
	/*
	 * LISTENERS PARA LA GESTION DEL SLIDING MENU
	 * (ABIERTO - CERRADO)
	 * 
	 * slideMenuOpenedListener TRATA EL ESTADO ABIERTO
	 * 
	 * slideMenuClosedListener TRATA EL ESTADO CERRADO
	 */
	
	private SlidingMenu.OnOpenedListener slideMenuOpenedListener = new SlidingMenu.OnOpenedListener() {
		
		@Override
		public void onOpened() {
			
			// The opened listener fires for either menu, but it acts only when the friends button
			// opened the right one. In that case it logs the event and refreshes the friends list
			// unless a search result is showing.
			if(secondaryMenuOpened) {
				EasyTracker.getTracker().trackEvent("Click", "Ver men\u00fa lateral de amigos", "", 0);
				
				if(!slideInSearch)
					slideFriendAdapter.onAdapterShowing();
			}
		}
	};		
	
	private SlidingMenu.OnClosedListener slideMenuClosedListener = new SlidingMenu.OnClosedListener() {
		
		@Override
		public void onClosed() {
			
			// Any close clears the flag, so a later left-menu open is not mistaken for the friends
			// menu.
			if(secondaryMenuOpened) {
				secondaryMenuOpened = false;
			}
		}
	};
	
	/**
	 * Called from the reload start listener and paired with unlockTabs in the finish listener,
	 * which runs whether or not the reload succeeded.
	 */
	protected void lockTabs() {
		tabHost.setEnabled(false);
	}
	
	protected void unlockTabs() {
		tabHost.setEnabled(true);
	}
}
