/*
 * Runs the home screen: a tab host with a map tab and a Live tab, a left sliding menu of options
 * and a right sliding menu of friends. Club data is loaded by starting LiveClubsDataLoadService
 * through the delayed updateData runnable; the service's broadcast dismisses the progress dialog
 * and calls setLoadedData, which reads the selected city's clubs off the UI thread and then
 * rebuilds the marker overlay, the search suggestions and the promo banner. Location fixes from a
 * last-known lookup and from periodic updates are written into the shared user object, and
 * update() and disable() switch them on and off together with a Timer that swaps club and promo
 * markers. The selected city id is kept as a string in the default shared preferences under
 * preference_city_key and is read again by most methods that need it.
 */
package com.ralvetia.liveclubs.core.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenedListener;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsPreferencesActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.live.LiveClubsNewsActivity;
import com.ralvetia.liveclubs.core.popups.LiveClubsMenuBtnListener;
import com.ralvetia.liveclubs.core.services.LiveClubsDataLoadService;
import com.ralvetia.liveclubs.core.services.PromotionBannerProvider;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeFriendsAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeFriendsAdapter.OnFriendMenuClickListener;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter.OnSlideMenuOptionClickListener;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingSearchFriendsAdapter;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsCity;
import com.ralvetia.liveclubs.model.LiveClubsPromo;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.ReloadFriendsTask;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.LaunchUtils;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.RalveTiaItemizedOverlay;
import com.ralvetia.liveclubs.utils.RalveTiaLocationFactory;
import com.ralvetia.liveclubs.utils.RalveTiaLocationFinder;
import com.ralvetia.liveclubs.utils.RalveTiaLocationUpdater;
import com.ralvetia.liveclubs.utils.RalveTiaMapActivity;
import com.ralvetia.liveclubs.utils.RalveTiaOverlayItemDownloader;
import com.ralvetia.liveclubs.utils.view.CustomProgressDialog;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the tab change callback it receives the option and friend clicks of the two sliding menu
 * adapters, which are given this activity as their listener.
 */
public class LiveClubsMapActivity extends RalveTiaMapActivity implements
		OnTabChangeListener, OnSlideMenuOptionClickListener,
		OnFriendMenuClickListener {

	/**
	 * Cleared after the first last-known location has centred the map, so later lookups only store
	 * the user's coordinates and leave the map where it is.
	 */
	private boolean firstTimeGeo = true;
	/**
	 * Static flag set to true at the end of setItemsOverlay; while it is false the marker swap
	 * timer cancels itself on its first run.
	 */
	public static boolean allClubsAvailable = false;

	/**
	 * True until the first successful setLoadedData, which then builds the friends menu once and
	 * centres any club passed in the ver_en_mapa extra.
	 */
	private boolean firstLoading = true;

	// Context
	public static LiveClubsMapActivity activity = null;

	private TabHost tabHost;
	/**
	 * Reused by the two promo banner click listeners; each tap replaces it with a new slide
	 * animation.
	 */
	private Animation animation;

	// Map & Location
	private static Timer updateState;
	private MapView mapa;
	private MapController controller;
	/**
	 * Live list returned by the map view; addToMaps and removeFromMaps change what the map draws
	 * by editing it.
	 */
	private List<Overlay> mapaOverlays;
	private LocationManager locManager;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Finds the last known location on request; its results arrive through
	 * oneShotLastLocationUpdateListener.
	 */
	private RalveTiaLocationFinder lastLocationFinder;
	private RalveTiaLocationUpdater locationUpdateRequester;
	/**
	 * Coarse accuracy criteria used both for the periodic update request and for choosing the best
	 * provider in requestLocationUpdates.
	 */
	private Criteria criteria;

	/**
	 * True between update() and disable(); the lifecycle, tab and menu callbacks check it so
	 * update() does not run a second last-location lookup and request updates again while they are
	 * already on.
	 */
	private boolean updatesEnabled = false;

	// others
	private PromotionBannerProvider promoProvider;
	/**
	 * Banner view that the sacaPromo image slides in and the metePromo image slides out.
	 */
	private View promo;
	private ImageView sacaPromo;
	private ImageView metePromo;

	/**
	 * Fifteen minutes in milliseconds (1000 * 60 * 15 = 900000), used as the minimum time between
	 * periodic updates and as the maximum age of a last known location.
	 */
	private static final long MAX_TIME = 1000 * 60 * 15;
	/**
	 * Passed both as the distance limit of the last-location lookup and as the minimum distance of
	 * the periodic updates.
	 */
	private static final int MAX_DISTANCE = 75;
	/**
	 * Initial zoom of the map; locateClub only zooms in to the maximum when the current level is
	 * at or below it.
	 */
	private static final int MAP_ZOOM_DEFAULT = 18;
	private static final int DEFAULT_RADIUS = 150;
	/**
	 * Delay in milliseconds before updateData starts the load service; every caller removes
	 * pending callbacks first, so several triggers within 1500 ms start the service only once.
	 */
	private static final int UPDATES_DELAY_TIME = 1500;

	// Constants for City
	public final static String CITY_DEF_VALUE = "1";

	// For Cities Dialog
	private PopupWindow popupWindow;
	/**
	 * Layout inflater used by showDropDownPopup for the city dialog's list.
	 */
	private LayoutInflater inflater;
	private Button city;
	/**
	 * Set to true in onCreate just before updateCitySpinner, so the first changeCitySelection only
	 * stores the city and neither moves the map nor starts a reload.
	 */
	private boolean notReload;

	// others
	private SharedPreferences mPrefs;
	/**
	 * Intent that starts LiveClubsDataLoadService; its result comes back through
	 * broadcastReceiver.
	 */
	private Intent intentService;
	/**
	 * Progress dialog shown on creation, on refresh and on city change; broadcastReceiver
	 * dismisses it when the service reports, and onResume dismisses it when no load is started.
	 */
	private CustomProgressDialog dialog;
	/**
	 * Receives the name of each VIP club's marker image together with its overlay item and the
	 * map.
	 */
	final RalveTiaOverlayItemDownloader downloader = new RalveTiaOverlayItemDownloader();
	/**
	 * Clubs of the selected city, in the same order as the items of clubsOverlay; locateClub fills
	 * it from the cache when it is still null.
	 */
	private List<LiveClub> clubList;
	private AutoCompleteTextView searchInMap;
	/**
	 * Club marker overlay; setItemsOverlay replaces it on every load and the swap timer reads its
	 * items by index.
	 */
	private RalveTiaItemizedOverlay clubsOverlay;

	// promotions
	private List<OverlayItem> promos;

	// sidemenus
	private SlidingMenu slideMenu;
	private SlidingHomeMenuAdapter slideMenuAdapter;
	private SlidingHomeFriendsAdapter slideFriendAdapter;
	private SlidingSearchFriendsAdapter slideSearchAdapter;
	/**
	 * Hosts the activity behind the Live tab, whose content is given as an intent.
	 */
	private LocalActivityManager mLocalActivityManager;

	/**
	 * Created while the activity is constructed on the main thread, so updateData and the delayed
	 * menu actions posted to it run on the UI thread.
	 */
	private Handler handler = new Handler();

	private LiveClubsMenuBtnListener menuListener;

	// Points for the notifications
	private Point notifPosition;
	/**
	 * The three points hold the screen positions of the notification, message and friend request
	 * buttons and are stored as the buttons' tags.
	 */
	private Point msgPosition;
	private Point fReqPosition;

	/**
	 * Set to true only by the friends button before it opens the right menu, so opening and
	 * closing the left menu does not stop or restart location updates.
	 */
	private boolean secondaryMenuOpened = false;

	/**
	 * Becomes true once the friends search text is longer than two characters and is reset only
	 * when the text is empty; while true the friends adapter is not refreshed on opening.
	 */
	private boolean slideInSearch = false;

	/**
	 * True from the moment updateData starts the service until a broadcast arrives; onResume posts
	 * a new load while it is still true.
	 */
	private boolean isLoading = false;

	/**
	 * When the friends menu has opened, the marker timer, the location updates and any pending
	 * load are stopped; they are started again by the closed listener.
	 */
	private OnOpenedListener slideMenuOpenedListener = new OnOpenedListener() {

		@Override
		public void onOpened() {
			if (secondaryMenuOpened) {
				EasyTracker.getTracker().trackEvent("Click",
						"Ver menú lateral de amigos", "", 0);
				// The friends adapter exists only after the first successful load, and it is not
				// refreshed while a search is showing.
				if (!slideInSearch && slideFriendAdapter != null) {
					slideFriendAdapter.onAdapterShowing();
				}
				// Timer.cancel ends the timer and its task; the field is nulled so a later
				// initStateUpdating creates a new one.
				if (updateState != null) {
					updateState.cancel();
					updateState = null;
				}
				disable();
				handler.removeCallbacks(updateData);
			}
		}

	};

	private OnClosedListener slideMenuClosedListener = new OnClosedListener() {

		@Override
		public void onClosed() {
			if (secondaryMenuOpened) {
				// The flag is reset here so a later close of the left menu does not run this
				// block.
				secondaryMenuOpened = false;
				if (updateState == null) {
					initStateUpdating();
				}
				if (!updatesEnabled) {
					update();
				}
				// Only the location updates and the marker timer come back on close; no load is
				// queued.
				handler.removeCallbacks(updateData);

			}

		}
	};

	private Runnable updateData = new Runnable() {

		@Override
		public void run() {
			// Marked before the service starts, so an onResume that comes before the broadcast
			// posts the load again.
			isLoading = true;
			startService(intentService);

		}
	};

	// BroadCast
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is closed for both outcomes, before the retry or exit alert is shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A broadcast without the error extra counts as a success and leads to setLoadedData.
			boolean isError = intent.getBooleanExtra("error", false);
			if (isError) {
				isLoading = false;
				handler.removeCallbacks(updateData);
				// Retry posts the load again after the usual delay; exit finishes the activity
				// from a new thread.
				showAlertLoading(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						handler.removeCallbacks(updateData);
						handler.postDelayed(updateData, UPDATES_DELAY_TIME);
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						new Thread() {
							public void run() {
								LiveClubsMapActivity.this.finish();
							}
						}.start();
					}
				});
			} else {
				setLoadedData();
				isLoading = false;
				handler.removeCallbacks(updateData);
			}
		}
	};

	// Gestor de localizaciones
	private LocationListener locListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The fix goes into the shared user object; runOnUiThread makes the promo banner
			// refresh run on the UI thread whatever thread delivers the fix.
			if (location != null) {
				UserFactory.getUser().setLatitude(location.getLatitude());
				UserFactory.getUser().setLongitude(location.getLongitude());
				if (promoProvider != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							promoProvider.updateView(true);

						}
					});
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// nothing
		}

		@Override
		public void onProviderEnabled(String provider) {
			// nothing
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// nothing
		}
	};

	/**
	 * {@link LocationListener} given to the last location finder; stores the
	 * received location as the user's position.
	 */
	protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			if (l != null) {
				UserFactory.getUser().setLatitude(l.getLatitude());
				UserFactory.getUser().setLongitude(l.getLongitude());
				if (promoProvider != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							promoProvider.updateView(true);

						}
					});
				}
			}
		}

		@Override
		public void onProviderDisabled(String s) {
			// nothing
		}

		@Override
		public void onProviderEnabled(String s) {
			// nothing
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle b) {
			// nothing
		}
	};

	/**
	 * {@link LocationListener} registered by {@link #requestLocationUpdates()}
	 * on the best provider while it is inactive; requests the updates again
	 * once that provider is enabled.
	 */
	protected LocationListener bestInactiveLocationProviderListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			// nothing
		}

		@Override
		public void onProviderDisabled(String s) {
			// nothing
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Calls requestLocationUpdates again once the provider watched by this listener
			// becomes enabled.
			requestLocationUpdates();
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle b) {
			// nothing
		}
	};

	/**
	 * Non-cancelable alert with retry and exit buttons; nothing is shown once the activity is
	 * finishing, so the load then simply stops.
	 */
	private void showAlertLoading(DialogInterface.OnClickListener retry,
			DialogInterface.OnClickListener exit) {
		if (!isFinishing()) {
			new AlertDialog.Builder(LiveClubsMapActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.error_downloading).setCancelable(false)
					.setPositiveButton(R.string.retry, retry)
					.setNegativeButton(R.string.exit, exit)
					.setIcon(R.drawable.lc_app_icon).create().show();

		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the hold animation for both the incoming and outgoing transition.
		overridePendingTransition(R.anim.hold, R.anim.hold);

		setContentView(R.layout.home_tab_map);

		// The left menu layout; the right friends menu is set further down with setSecondaryMenu.
		setBehindContentView(R.layout.slide_menu_list);
		int typeNotif = getIntent().getIntExtra("typeNotif", -1);
		if (typeNotif != -1) {
			// At this point menuListener is still null, so notify always takes the badge path; for
			// type 1 it also starts ReloadFriendsTask.
			notify(typeNotif);

		}
		// Stays on screen until the first broadcast arrives or onResume finds the cache already
		// loaded.
		dialog = new CustomProgressDialog(this);
		dialog.show();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Session values such as tokenLC, newsLC and versionNumber live in this private file,
		// while the city lives in the default preferences.
		mPrefs = getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		intentService = new Intent(this, LiveClubsDataLoadService.class);
		// Indico que voy a ocupar esta vista como PadreDeChildrens

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// The Live tab's content is an intent, so the tab host needs a local activity manager; it
		// is created, resumed and paused in this order before setup.
		mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		mLocalActivityManager.dispatchResume();
		mLocalActivityManager.dispatchPause(isFinishing());
		tabHost.setup(mLocalActivityManager);

		// MAPA
		mapa = (MapView) findViewById(R.id.mapView);
		// Built-in zoom controls are off; zoom changes come from the controller.
		mapa.setBuiltInZoomControls(false);

		controller = mapa.getController();
		mapaOverlays = mapa.getOverlays();
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		lastLocationFinder = RalveTiaLocationFactory.getLocationFinder(this);
		lastLocationFinder
				.setChangedLocationListener(oneShotLastLocationUpdateListener);
		locationUpdateRequester = RalveTiaLocationFactory
				.getLocationUpdateRequester(locManager);
		myLocationOverlay = new MyLocationOverlay(this, mapa);
		// Added before the club overlay, so the club markers added later sit after it in the
		// overlay list.
		addToMaps(myLocationOverlay);
		controller.setZoom(MAP_ZOOM_DEFAULT);

		// Runs only on API levels 12 and up; setShowDividers is not available on levels before 11.
		if (Build.VERSION.SDK_INT > 11) {
			tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
		}

		// The tags Map and Live are matched by onTabChanged and onNewIntent; the map tab reuses an
		// existing view while the Live tab starts an activity.
		tabHost.addTab(tabHost
				.newTabSpec("Map")
				.setIndicator(
						createTabView(LiveClubsMapActivity.this,
								getString(R.string.tab_map)))

				.setContent(new TabContentFactory() {
					public View createTabContent(String arg0) {
						return findViewById(R.id.mapLinear);
					}
				}));

		tabHost.addTab(tabHost
				.newTabSpec("Live")
				.setIndicator(
						createTabView(LiveClubsMapActivity.this,
								getString(R.string.tab_live)))

				.setContent(
						new Intent(LiveClubsMapActivity.this,
								LiveClubsNewsActivity.class)));

		// slideMenu

		slideMenu = getSlidingMenu();
		// Both a left and a right menu; with TOUCHMODE_NONE above, swipes on the content do not
		// open them, so they open from the menu and friends buttons.
		slideMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slideMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		slideMenu.setShadowWidthRes(R.dimen.shadow_width);
		slideMenu.setShadowDrawable(R.drawable.shadow);
		slideMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
		slideMenu.setSecondaryMenu(R.layout.slide_friends_list);
		slideMenu.setSecondaryShadowDrawable(R.drawable.shadowright);

		slideMenu.setOnOpenedListener(slideMenuOpenedListener);
		slideMenu.setOnClosedListener(slideMenuClosedListener);

		// Starts in MODE_NO_CAM; setLoadedData switches to MODE_CAM when the selected city has
		// clubs with a camera.
		slideMenuAdapter = new SlidingHomeMenuAdapter(this,
				LiveClubsMapActivity.this, SlidingHomeMenuAdapter.MODE_NO_CAM);
		ListView menuList = (ListView) slideMenu.findViewById(R.id.slideMenuList);
		menuList.setAdapter(slideMenuAdapter);
		menuList.setOnItemClickListener(slideMenuAdapter);

		promo = findViewById(R.id.bannerProm);

		sacaPromo = (ImageView) findViewById(R.id.sacaPromo);
		metePromo = (ImageView) findViewById(R.id.bannerExcIcon);

		// The banner is measured with unspecified specs so its width is known before layout; it
		// then slides in from minus its width to zero over 500 ms, for example from -300 px for a
		// 300 px wide banner.
		sacaPromo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				promo.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				findViewById(R.id.sacaPromoText).setVisibility(View.GONE);
				promo.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				animation = new TranslateAnimation(-promo.getMeasuredWidth(),
						0, 0, 0);
				animation.setDuration(500);
				promo.startAnimation(animation);
				EasyTracker.getTracker().trackEvent("Click",
						"Abrir popup promos", "", 0);

			}
		});

		metePromo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slides out by the width measured when the banner was last opened; visibility
				// changes only when the animation ends, so the banner stays visible while it
				// moves.
				animation = new TranslateAnimation(0, -promo.getMeasuredWidth(),
						0, 0);
				animation.setDuration(500);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// nada
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// nada
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						promo.setVisibility(View.GONE);
						sacaPromo.setVisibility(View.VISIBLE);
						findViewById(R.id.sacaPromoText).setVisibility(View.VISIBLE);

					}
				});
				promo.startAnimation(animation);
				EasyTracker.getTracker().trackEvent("Click",
						"Cerrar popup promos", "", 0);
			}
		});

		ImageView userLoc = (ImageView) findViewById(R.id.userLocateImg);
		userLoc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Click",
						"Volver a posición", "", 0);
				locateUser();

			}
		});

		// Acciones del refresh data
		ImageView refreshMapData = (ImageView) findViewById(R.id.refreshMapData);
		// Shows the progress dialog and restarts the load after the usual delay, dropping any load
		// still pending.
		refreshMapData.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
				handler.removeCallbacks(updateData);
				handler.postDelayed(updateData, UPDATES_DELAY_TIME);
			}
		});

		// Algoritmo de búsqueda por texto de locales
		searchInMap = (AutoCompleteTextView) findViewById(R.id.searchClubText);
		// Only the done action is handled; for any other action false is returned and the default
		// handling applies.
		searchInMap.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ok = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInMap.getWindowToken(), 0);
					EasyTracker.getTracker().trackEvent("Click",
							"Buscar local en mapa", v.getText().toString(), 0);
					// Accents are stripped from the typed text because locateClub compares against
					// club names with accents stripped.
					locateClub(AccentUtils.removeAccents(searchInMap.getText()
							.toString()));
					ok = true;
				}
				return ok;
			}
		});

		ImageView menuImg = (ImageView) findViewById(R.id.menuBtnImg);
		menuImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu();
			}
		});

		ImageView friendsImg = (ImageView) findViewById(R.id.friendsBtnImg);
		friendsImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the menu opens so slideMenuOpenedListener treats this opening as the
				// friends menu.
				secondaryMenuOpened = true;
				showSecondaryMenu();
			}
		});

		// Cities configurations
		if (!UserFactory.getUser().exists()) {
			UserFactory.load(getApplicationContext());
		}
		city = (Button) findViewById(R.id.citySelector);
		// The list of city names is read once here, and the chosen position is passed to
		// changeCitySelection.
		final String[] ciudades = UserFactory.getUser().getCiudadesAsList();
		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCityDropDown(v, ciudades, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> a, View v,
							int position, long id) {
						popupWindow.dismiss();
						changeCitySelection(position);
					}
				});

			}
		});
		// notReload makes the call inside updateCitySpinner only show and store the city, without
		// moving the map or starting a load.
		notReload = true;
		updateCitySpinner();

		menuListener = new LiveClubsMenuBtnListener(getApplicationContext());
		ImageView msgBtn = (ImageView) findViewById(R.id.msgBtnImg);
		msgBtn.setOnClickListener(menuListener);
		ImageView notifBtn = (ImageView) findViewById(R.id.notifBtnImg);
		notifBtn.setOnClickListener(menuListener);
		ImageView freqBtn = (ImageView) findViewById(R.id.freqBtnImg);
		freqBtn.setOnClickListener(menuListener);

		// Selected before the tab listener is set, so onTabChanged does not run for it.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		// A city id of 0 means no city is stored for the user yet, so the first-use city dialog is
		// shown.
		if (UserFactory.getUser().getIdCiudad() == 0) {
			showCityDialog();
		}

		// launch beta only in the first opening of the home
		if (firstLoading && getIntent().getStringExtra("ver_en_mapa") == null
				&& mPrefs.getBoolean("newsLC", false)) {
			showBetaDialog();
		}

	}

	/**
	 * Restarts the marker timer and location updates, re-registers the load receiver and either
	 * loads data or builds the map from the cache already present.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Static reference to the resumed instance; onPause sets it back to null.
		activity = this;
		if (updateState == null) {
			initStateUpdating();
		}
		if (!updatesEnabled) {
			update();
		}

		// Registered here and unregistered in onPause, so a broadcast sent while paused is missed;
		// isLoading then stays true and the load is posted again below.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.ralvetia.liveclubs.core.services.loaddata"));

		if (!UserFactory.getUser().exists()) {
			UserFactory.load(getApplicationContext());
		}

		handler.removeCallbacks(updateData);
		// A load is posted when nothing is cached yet or a load was still running.
		if (!LiveClubsCacheFactory.getCache().exists() || isLoading) {
			handler.postDelayed(updateData, UPDATES_DELAY_TIME);
		} else {
			// No load runs, so no broadcast closes the progress dialog shown in onCreate.
			dialog.dismiss();
			setLoadedData();
		}
		// A city chosen in the settings meanwhile is taken as after the city button: its name
		// shows and its clubs are loaded.
		int idCiudad = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.preference_city_key), CITY_DEF_VALUE));
		if (!city.getText().toString().equals(UserFactory.getUser().getCiudad(idCiudad).getNombre())) {
			updateCitySpinner();
		}
		// Badges are refreshed on every resume; the task only sets badges and never clears one.
		new NotReadNotifsTask().execute();
	}

	@Override
	protected void onPause() {
		// Cleared before the receiver is unregistered so other code no longer finds this instance
		// while it is paused.
		activity = null;
		unregisterReceiver(broadcastReceiver);
		disable();
		if (updateState != null) {
			updateState.cancel();
			updateState = null;
		}
		handler.removeCallbacks(updateData);
		// While only pausing, the user and the three caches are saved; when finishing, they are
		// cleared, the REST client and image loader are released and the process is killed one
		// second later through the handler.
		if (!isFinishing()) {
			UserFactory.save(this);
			LiveClubsCacheFactory.save(this);
			EventsCacheFactory.save(this);
			PromosCacheFactory.save(this);
		} else {
			handler.removeCallbacks(updateData);
			UserFactory.clearUser();
			LiveClubsCacheFactory.clearCache();
			EventsCacheFactory.clearCache();
			PromosCacheFactory.clearCache();
			RestClient.RestClientFactory.clearClient();
			SCImageLoaderFactory.clearDownloader();
			System.gc();
			System.runFinalization();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 1000);

		}

		// The superclass is paused only after all updates and loads have been stopped.
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getClient is called with this activity before clearing, so a client exists to clear.
		RestClient.RestClientFactory.getClient(this).clearClient();
		System.gc();
		System.runFinalization();
	}

	@Override
	public void onNewIntent(Intent intent) {
		overridePendingTransition(R.anim.hold, R.anim.hold);
		// Stored so later reads of ver_en_mapa in setLoadedData, changeCitySelection and
		// getLocationAndUpdate see the new intent.
		setIntent(intent);
		// A missing idOption gives -1, which matches neither tab option and falls through to the
		// ver_en_mapa check.
		if (intent.getIntExtra("idOption", -1) == SlidingHomeMenuAdapter.MAP_ID) {
			tabHost.setCurrentTabByTag("Map");
		} else if (intent.getIntExtra("idOption", -1) == SlidingHomeMenuAdapter.FEED_ID) {
			tabHost.setCurrentTabByTag("Live");
		} else {
			if (intent.getStringExtra("ver_en_mapa") != null) {
				if (tabHost.getCurrentTab() != 0) {
					tabHost.setCurrentTab(0);
				}
				String name = intent.getStringExtra("ver_en_mapa");
				// The name is passed as received, without stripping accents, while the club names
				// it is compared with are stripped.
				locateClub(name);
			}
		}
	}

	/**
	 * Back always asks before leaving; yes finishes the activity from a new thread, no only closes
	 * the dialog.
	 */
	@Override
	public void onBackPressed() {

		new AlertDialog.Builder(LiveClubsMapActivity.this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.exit_alert)
				.setCancelable(false)
				.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								new Thread() {
									public void run() {
										LiveClubsMapActivity.this.finish();
									}
								}.start();
							}
						})
				.setNegativeButton(R.string.button_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setIcon(R.drawable.lc_app_icon).create().show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// The same array is filled for each button, but each one gets a new Point, so the three
		// tags do not share coordinates.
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

	/**
	 * Reads the selected city's clubs on a background thread and then, on the UI thread, rebuilds
	 * the overlay, camera menu mode, search adapter and promo banner.
	 */
	private void setLoadedData() {

		AsyncTask<Void, Void, List<LiveClub>> loadedDataTask = new AsyncTask<Void, Void, List<LiveClub>>() {

			@Override
			protected List<LiveClub> doInBackground(Void... params) {
				// The old timer is stopped before the overlay it swaps is replaced; onPostExecute
				// starts a new one.
				if (updateState != null) {
					updateState.cancel();
					updateState = null;
				}
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(LiveClubsMapActivity.this);
				int citySelected = Integer.valueOf(prefs.getString(
						LiveClubsMapActivity.this
								.getString(R.string.preference_city_key),
						LiveClubsMapActivity.CITY_DEF_VALUE));
				// Returns the cached clubs for the city id stored in the preferences.
				return LiveClubsCacheFactory.getCache().getClubsForMap(
						citySelected);
			}

			@Override
			protected void onPostExecute(List<LiveClub> clubs) {
				// The shared list is swapped on the UI thread, where the search, the taps and the
				// overlay read it.
				if (clubList != null)
					clubList.clear();
				// setItemsOverlay reads clubList, so the new list must be assigned first.
				clubList = clubs;
				setItemsOverlay();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(LiveClubsMapActivity.this);
				int citySelected = Integer.valueOf(prefs.getString(
						LiveClubsMapActivity.this
								.getString(R.string.preference_city_key),
						LiveClubsMapActivity.CITY_DEF_VALUE));
				// The left menu shows its camera option only when the selected city has at least
				// one club with a camera.
				if (!LiveClubsCacheFactory.getCache()
						.clubsWithCamera(citySelected).isEmpty()) {
					slideMenuAdapter.changeModeTo(SlidingHomeMenuAdapter.MODE_CAM);
				} else {
					slideMenuAdapter.changeModeTo(SlidingHomeMenuAdapter.MODE_NO_CAM);
				}
				// Restarted after setItemsOverlay so the new timer swaps the markers of the new
				// overlay and promo list.
				if (updateState == null) {
					initStateUpdating();
				}
				if (firstLoading) {
					firstLoading = false;
					// The friends menu is built only once, on the first successful load.
					configureSecondaryMenu();
					// A map started to show a club centres it once its clubs are there.
					if (getIntent().getStringExtra("ver_en_mapa") != null)
						locateClub(getIntent().getStringExtra("ver_en_mapa"));
				}

				// clubNames() takes no city argument, unlike getClubsForMap, so suggestions come
				// from the cache's whole list.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						LiveClubsMapActivity.this, R.layout.city_drop_text,
						LiveClubsCacheFactory.getCache().clubNames());
				searchInMap.setAdapter(adapter);
				// A non-null popup promo list for the city shows the banner opener and creates a
				// provider; otherwise the banner and its opener are hidden and the location
				// listeners skip the banner refresh.
				if (PromosCacheFactory.getCache().getPopupPromoList(
						citySelected) != null) {
					sacaPromo.setVisibility(View.VISIBLE);
					findViewById(R.id.sacaPromoText).setVisibility(View.VISIBLE);
					promoProvider = new PromotionBannerProvider(promo);
				} else {
					promoProvider = null;
					promo.setVisibility(View.GONE);
					sacaPromo.setVisibility(View.GONE);
					findViewById(R.id.sacaPromoText).setVisibility(View.GONE);
				}
			}

		};

		loadedDataTask.execute();

	}

	/**
	 * Shows the stored city on the city button and passes its position to changeCitySelection,
	 * which maps the position back to the id and writes it again.
	 */
	public void updateCitySpinner() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(LiveClubsMapActivity.this);
		int idCiudad = Integer
				.valueOf(prefs
						.getString(
								getString(R.string.preference_city_key),
								LiveClubsMapActivity.CITY_DEF_VALUE));
		// A stored id of 0, meaning no city chosen, is shown as city 1.
		if (idCiudad == 0) {
			idCiudad = 1;
		}
		LiveClubsUser user = UserFactory.getUser();
		city.setText(user.getCiudad(idCiudad).getNombre());
		int indexOfCity = user.positionForKey(idCiudad);
		changeCitySelection(indexOfCity);
	}

	/**
	 * Builds the friends menu list and switches it between the friends adapter and the search
	 * adapter as the search text changes.
	 */
	private void configureSecondaryMenu() {

		slideFriendAdapter = new SlidingHomeFriendsAdapter(this,
				LiveClubsMapActivity.this);
		final ListView friendsList = (ListView) slideMenu
				.findViewById(R.id.slideFriendsList);
		friendsList.setAdapter(slideFriendAdapter);
		friendsList.setOnItemClickListener(slideFriendAdapter);

		slideSearchAdapter = new SlidingSearchFriendsAdapter(this,
				LiveClubsMapActivity.this);

		EditText searchFriends = (EditText) slideMenu
				.findViewById(R.id.slideFriendsSearch);

		searchFriends.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With empty text the friends adapter returns; with one or two characters the
				// search adapter is shown but no search starts; from three characters on, for
				// example abc, a search starts.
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
	 * Builds a tab indicator; padding is converted from dp to pixels with rounding, for example 40
	 * dp at density 1.5 gives 40 * 1.5 + 0.5 = 60.5, cast to 60 px.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		final float scale = context.getResources().getDisplayMetrics().density;
		int padding = (int) (40 * scale + 0.5f);
		int paddingHeight = (int) (6 * scale + 0.5f);
		// The map tab is recognised by its text and padded on the left; any other tab is padded on
		// the right with the live icon.
		if (text.equals(context.getString(R.string.tab_map))) {
			view.setPadding(padding, paddingHeight, 0, paddingHeight);
			tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.mapa_icon), null, null, null);
			tv.setBackgroundResource(R.drawable.map_tab_text_selector);
		} else {
			view.setPadding(0, paddingHeight, padding, paddingHeight);
			tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.live_icon), null, null, null);
			tv.setBackgroundResource(R.drawable.live_tab_text_selector);
		}
		return view;
	}

	// **** Methods for the map****/****/****/****/****/****/****/****/
	/**
	 * Sets the items overlay to fill the offline map data.
	 */
	private void setItemsOverlay() {
		// The previous club overlay is taken off the map before a new one is built from clubList.
		removeFromMaps(clubsOverlay);
		clubsOverlay = new LiveClubsItemizedOverlay(this, getResources()
				.getDrawable(R.drawable.balloon), mapa, clubList);
		// Rebuilt on every call; the swap timer pairs its entries with the clubs that have a live
		// promo, in club order.
		promos = new ArrayList<OverlayItem>();
		Drawable d;

		// Densities are compared exactly, so any density other than 1, 1.5 or 2, for example 3,
		// selects the _xx_v2 image names.
		boolean isMdpi = false, isHdpi = false, isXhdpi = false;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		isMdpi = (metrics.density == 1f);
		isHdpi = (metrics.density == 1.5f);
		isXhdpi = (metrics.density == 2f);
		for (LiveClub club : clubList) {
			// Coordinates are converted to microdegrees, for example a latitude of 40.4168 becomes
			// 40416800.
			GeoPoint g = new GeoPoint((int) (club.getLatitude() * 1E6),
					(int) (club.getLongitude() * 1E6));

			LiveClubsPromo promo = PromosCacheFactory.getCache().getPromo(
					club.getId());

			// Only promos for which isTiempoReal is true get an extra item; the icon index is 3
			// for friends and events, 2 for friends only, 1 for events only and 0 for neither,
			// with VIP clubs using the VIP icon set.
			if (promo != null && promo.isTiempoReal()) {
				OverlayItem promoIcon = new OverlayItem(g, "", "");

				if (club.isVip()) {
					if (club.getAmigosEnClub() > 0 && club.isEvents()) {
						d = getResources().getDrawable(
								promo.getResourceVipIcon(3));
					} else if (club.getAmigosEnClub() > 0) {
						d = getResources().getDrawable(
								promo.getResourceVipIcon(2));
					} else if (club.isEvents()) {
						d = getResources().getDrawable(
								promo.getResourceVipIcon(1));
					} else {
						d = getResources().getDrawable(
								promo.getResourceVipIcon(0));
					}
				} else {
					if (club.getAmigosEnClub() > 0 && club.isEvents()) {
						d = getResources()
								.getDrawable(promo.getResourceIcon(3));
					} else if (club.getAmigosEnClub() > 0) {
						d = getResources()
								.getDrawable(promo.getResourceIcon(2));
					} else if (club.isEvents()) {
						d = getResources()
								.getDrawable(promo.getResourceIcon(1));
					} else {
						d = getResources()
								.getDrawable(promo.getResourceIcon(0));
					}

				}
				// Bounds put the marker's bottom centre on the point; a 40 x 60 drawable gets
				// bounds -20, -60, 20, 0.
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
						d.getIntrinsicWidth() / 2, 0);
				promoIcon.setMarker(d);
				promos.add(promoIcon);
			}

			OverlayItem clubIcon = new OverlayItem(g, "", "");
			// VIP markers are named from getVipIcon plus a suffix for friends and events, then for
			// density; a VIP club with events, no friends, at density 1.5 uses getVipIcon()
			// followed by _ev_h_v2.
			if (club.isVip()) {

				String urlDwnld;
				if (club.getAmigosEnClub() > 0 && club.isEvents()) {
					if (isMdpi) {
						urlDwnld = club.getVipIcon() + "_fndev_m_v2";
					} else {
						if (isHdpi) {
							urlDwnld = club.getVipIcon() + "_fndev_h_v2";
						} else {
							if (isXhdpi) {
								urlDwnld = club.getVipIcon() + "_fndev_x_v2";
							} else {
								urlDwnld = club.getVipIcon() + "_fndev_xx_v2";
							}
						}
					}
				} else if (club.isEvents()) {
					if (isMdpi) {
						urlDwnld = club.getVipIcon() + "_ev_m_v2";
					} else {
						if (isHdpi) {
							urlDwnld = club.getVipIcon() + "_ev_h_v2";
						} else {
							if (isXhdpi) {
								urlDwnld = club.getVipIcon() + "_ev_x_v2";
							} else {
								urlDwnld = club.getVipIcon() + "_ev_xx_v2";
							}
						}
					}
				} else if (club.getAmigosEnClub() > 0) {
					if (isMdpi) {
						urlDwnld = club.getVipIcon() + "_fnd_m_v2";
					} else {
						if (isHdpi) {
							urlDwnld = club.getVipIcon() + "_fnd_h_v2";
						} else {
							if (isXhdpi) {
								urlDwnld = club.getVipIcon() + "_fnd_x_v2";
							} else {
								urlDwnld = club.getVipIcon() + "_fnd_xx_v2";
							}
						}
					}
				} else {
					if (isMdpi) {
						urlDwnld = club.getVipIcon() + "_m_v2";
					} else {
						if (isHdpi) {
							urlDwnld = club.getVipIcon() + "_h_v2";
						} else {
							if (isXhdpi) {
								urlDwnld = club.getVipIcon() + "_x_v2";
							} else {
								urlDwnld = club.getVipIcon() + "_xx_v2";
							}
						}
					}
				}
				// The VIP item is added below without a marker set here; the name, the item and
				// the map go to the downloader.
				downloader.download(urlDwnld, clubIcon, mapa);
			} else {
				// Non-VIP clubs use a drawable resource chosen by the club itself.
				d = getResources().getDrawable(club.getResourceIcon());
				d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(),
						d.getIntrinsicWidth() / 2, 0);

				clubIcon.setMarker(d);
				mapa.postInvalidate();

			}

			// Every club gets exactly one item in clubList order, so item index i is club index i,
			// which the swap timer relies on.
			clubsOverlay.addOverlay(clubIcon);
		}

		// addToMaps populates the overlay before adding it, after all items have been added.
		addToMaps(clubsOverlay);
		allClubsAvailable = true;

	}

	/**
	 * position is used as an index into getCiudadesAsValues to get the city id, which is shown on
	 * the button and committed to the preferences before any reload reads it.
	 */
	private void changeCitySelection(int position) {
		LiveClubsUser user = UserFactory.getUser();
		String[] values = user.getCiudadesAsValues();
		int idCiudad = Integer.valueOf(values[position]);
		city.setText(user.getCiudad(idCiudad).getNombre());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(getString(R.string.preference_city_key),
				Integer.toString(idCiudad));
		e.commit();
		// The first call after onCreate only stores the city; later calls move the map and reload
		// the clubs.
		if (notReload) {
			notReload = false;
		} else {
			LiveClubsCity c = user.getCiudad(idCiudad);
			// A city with a latitude or longitude of 0.0 is not animated to, and neither is any
			// city while a club from ver_en_mapa is to be shown.
			if (c.getLatitud() != 0.0 && c.getLongitud() != 0.0) {
				if (getIntent().getStringExtra("ver_en_mapa") == null) {
					GeoPoint g = new GeoPoint((int) (c.getLatitud() * 1E6),
							(int) (c.getLongitud() * 1E6));
					controller.animateTo(g);
				}
			}
			dialog.show();
			handler.removeCallbacks(updateData);
			handler.postDelayed(updateData, UPDATES_DELAY_TIME);
		}
	}

	public void clearClubs() {
		clubList.clear();
		clubList = null;
	}

	/**
	 * Centres the map on the first club whose accent-stripped name equals the given text, zooming
	 * to the maximum when the map is laid out and not zoomed in past the default level; a toast is
	 * shown when no club matches.
	 */
	private void locateClub(String name) {
		if (clubList == null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int citySelected = Integer.valueOf(prefs.getString(
					getString(R.string.preference_city_key),
					LiveClubsMapActivity.CITY_DEF_VALUE));
			// Before the first load has finished, the clubs are taken straight from the cache for
			// the stored city.
			clubList = LiveClubsCacheFactory.getCache().getClubsForMap(
					citySelected);
		}
		GeoPoint p = null;
		for (LiveClub lc : clubList) {
			if (name.equals(AccentUtils.removeAccents(lc.toString()))) {
				p = new GeoPoint((int) (lc.getLatitude() * 1E6),
						(int) (lc.getLongitude() * 1E6));
				break;
			}
		}
		if (p != null) {
			// A map with zero width or height has not been laid out yet, so the zoom is left
			// unchanged there.
			if (mapa.getHeight() > 0 && mapa.getWidth() > 0
					&& mapa.getZoomLevel() <= MAP_ZOOM_DEFAULT) {
				while (mapa.getZoomLevel() < mapa.getMaxZoomLevel()) {
					controller.zoomIn();
				}
			}
			controller.animateTo(p);
		} else {
			Toast.makeText(this, "No existe ningun local con ese nombre",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The popup is the button width plus 50 dp and five button heights tall; at density 2 the
	 * extra width is 50 * 2 + 0.5 = 100.5, cast to 100 px.
	 */
	private void showCityDropDown(View v, String[] data,
			AdapterView.OnItemClickListener clickListener) {
		final float scale = getResources().getDisplayMetrics().density;
		int offset = (int) (50 * scale + 0.5f);
		View popupView = ((LayoutInflater) v.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.city_drop,
				null);
		// Stored in the field so the item click listener can dismiss it.
		popupWindow = new PopupWindow(popupView, v.getMeasuredWidth() + offset,
				v.getMeasuredHeight() * 5, true);
		popupWindow.setBackgroundDrawable(v.getContext().getResources()
				.getDrawable(R.drawable.white_bgnd));
		popupWindow.setOutsideTouchable(true);
		ListView listView = (ListView) popupView.findViewById(R.id.cityList);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.city_drop_text, data));
		listView.setOnItemClickListener(clickListener);
		popupWindow.showAsDropDown(v);
	}

	/**
	 * Only the Map and Live tags are handled; leaving the map stops the marker timer, location
	 * updates and any pending load.
	 */
	@Override
	public void onTabChanged(String tabId) {
		String currentTag = tabHost.getCurrentTabTag();
		if (currentTag.equals("Map")) {
			// The Live tab disabled location updates. At the first selection onResume starts them.
			if (!updatesEnabled) {
				update();
			}
			if (updateState == null) {
				initStateUpdating();
			}
		} else if (currentTag.equals("Live")) {
			EasyTracker.getTracker().trackEvent("Click", "Ver feed", "", 0);
			if (updateState != null) {
				updateState.cancel();
				updateState = null;
			}
			disable();
			handler.removeCallbacks(updateData);
		}

	}

	/**
	 * showContent closes the menu and the chosen action is posted to run after SLIDE_MENU_VELOCITY
	 * ms; options not listed leave r null and nothing runs.
	 */
	@Override
	public void onSlideMenuOptionClicked(int optionSelected) {
		showContent();
		Runnable r = null;
		switch (optionSelected) {
		case SlidingHomeMenuAdapter.CLUBS_ID:
			final Intent intent0 = new Intent(this,
					LiveClubsContentsListActivity.class);
			intent0.putExtra("idOption", SlidingHomeMenuAdapter.CLUBS_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent0);

				}
			};
			break;
		case SlidingHomeMenuAdapter.EVENTS_ID:
			final Intent intent1 = new Intent(this,
					LiveClubsContentsListActivity.class);
			intent1.putExtra("idOption", SlidingHomeMenuAdapter.EVENTS_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent1);

				}
			};
			break;
		case SlidingHomeMenuAdapter.PROMOS_ID:
			final Intent intent2 = new Intent(this,
					LiveClubsContentsListActivity.class);
			intent2.putExtra("idOption", SlidingHomeMenuAdapter.PROMOS_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent2);

				}
			};
			break;
		case SlidingHomeMenuAdapter.CAM_ID:
			final Intent intent3 = new Intent(this,
					LiveClubsContentsListActivity.class);
			intent3.putExtra("idOption", SlidingHomeMenuAdapter.CAM_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent3);

				}
			};
			break;
		case SlidingHomeMenuAdapter.MAP_ID:
			r = new Runnable() {

				@Override
				public void run() {
					tabHost.setCurrentTab(0);

				}
			};
			break;

		case SlidingHomeMenuAdapter.FEED_ID:
			r = new Runnable() {

				@Override
				public void run() {
					tabHost.setCurrentTab(1);

				}
			};

			EasyTracker.getTracker().trackEvent("Click", "Ver feed", "", 0);
			break;

		case SlidingHomeMenuAdapter.PROF_ID:
			final Intent intent6 = new Intent(this,
					LiveClubsProfileActivity.class);
			intent6.putExtra("idOption", SlidingHomeMenuAdapter.PROF_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent6);

				}
			};
			break;

		case SlidingHomeMenuAdapter.FRIENDS_ID:
			final Intent intent7 = new Intent(this,
					LiveClubsFriendsTabActivity.class);
			intent7.putExtra("idOption", SlidingHomeMenuAdapter.FRIENDS_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent7);

				}
			};
			break;

		case SlidingHomeMenuAdapter.MESSAGES_ID:
			final Intent intent8 = new Intent(this,
					LiveClubsContentsListActivity.class);
			intent8.putExtra("idOption", SlidingHomeMenuAdapter.MESSAGES_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent8);

				}
			};
			break;

		case SlidingHomeMenuAdapter.SETT_ID:
			final Intent intent9 = new Intent(this,
					LiveClubsPreferencesActivity.class);
			intent9.putExtra("idOption", SlidingHomeMenuAdapter.SETT_ID);
			r = new Runnable() {

				@Override
				public void run() {
					startActivity(intent9);

				}
			};
			break;

		default:
			break;
		}
		if (r != null) {
			handler.postDelayed(r, SlidingHomeMenuAdapter.SLIDE_MENU_VELOCITY);
		}

	}

	/**
	 * Closes the menu and opens the profile of idUser after SLIDE_MENU_VELOCITY ms.
	 */
	@Override
	public void onFriendMenuClicked(final String idUser) {
		getSlidingMenu().showContent();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(LiveClubsMapActivity.this,
						LiveClubsProfileActivity.class);
				i.putExtra("idUser", idUser);
				startActivity(i);

			}
		}, SlidingHomeFriendsAdapter.SLIDE_MENU_VELOCITY);
	}

	// *****Location methods
	private void initStateUpdating() {
		// First run after 5000 ms, then every 1000 + 1000 / 2 = 1500 ms on the timer's own thread.
		updateState = new Timer();
		updateState.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the task does not null updateState, so initStateUpdating is not
				// called again until setLoadedData or a pause clears the field; with
				// allClubsAvailable false the promo list is not read.
				if (!allClubsAvailable || promos.isEmpty()) {
					cancel();
				} else {
					// Each run swaps the marker of every club with a live promo with its promo
					// item's marker, so the two icons alternate on every tick; promIndex keeps the
					// pairing in club order and stops at the size of promos.
					int promIndex = 0;
					for (int i = 0; i < clubList.size(); i++) {
						LiveClub cl = clubList.get(i);
						LiveClubsPromo promo = PromosCacheFactory.getCache()
								.getPromo(cl.getId());
						if (promo != null && promo.isTiempoReal()
								&& promIndex < promos.size()) {
							Drawable d = clubsOverlay.createItem(i).getMarker(
									0);
							clubsOverlay.getItem(i).setMarker(
									promos.get(promIndex).getMarker(0));
							promos.get(promIndex).setMarker(d);
							promIndex++;
						}
					}
					// The task runs off the UI thread, so the redraw is requested with
					// postInvalidate.
					mapa.postInvalidate();
				}
			}
		}, 1000 * 5, 1000 + 1000 / 2);
	}

	/**
	 * Centres the map on the coordinates last stored in the user object by the location listeners.
	 */
	private void locateUser() {
		GeoPoint g = new GeoPoint(
				(int) (UserFactory.getUser().getLatitude() * 1E6),
				(int) (UserFactory.getUser().getLongitude() * 1E6));
		controller.animateTo(g);
	}

	// Dialog for the first application use and city change
	public void showCityDialog() {

		// Non-cancelable city dialog shown when the user has no city; the chosen id goes only to
		// the user object and to UpdateCityTask, not into the default preferences.
		final Dialog cityDialog = new Dialog(this, R.style.LiveclubsDialogTheme);
		cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cityDialog.setContentView(R.layout.city_dialog);
		cityDialog.setCancelable(false);
		cityDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				cityDialog.dismiss();
			}
		});

		final Button ciudad = (Button) cityDialog
				.findViewById(R.id.citySpinner);
		final LiveClubsUser user = UserFactory.getUser();
		final String[] ciudades = user.getCiudadesForReg();
		ciudad.setText(user.getCiudad(1).getNombre());
		// The tag holds the selected city id, starting at 1, and is read back as an Integer when
		// the dialog is confirmed.
		ciudad.setTag(1);
		ciudad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDropDownPopup(v, ciudades, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> a, View v,
							int position, long id) {
						popupWindow.dismiss();
						final String[] values = user.getCiudadesAsValuesForReg();
						int idCiudad = Integer.valueOf(values[position]);
						ciudad.setTag(idCiudad);
						ciudad.setText(user.getCiudad(idCiudad).getNombre());
					}
				});
			}
		});

		final Button ok = (Button) cityDialog.findViewById(R.id.cityButton);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				int idCiudad = (Integer) ciudad.getTag();
				new UpdateCityTask().execute(idCiudad);
				cityDialog.dismiss();
			}
		});
		cityDialog.show();
	}

	/**
	 * Same drop-down as showCityDropDown but as wide as the button and as tall as its content.
	 */
	private void showDropDownPopup(View v, String[] data,
			AdapterView.OnItemClickListener clickListener) {
		View popupView = inflater.inflate(R.layout.popup_dropdown, null);
		popupWindow = new PopupWindow(popupView, v.getMeasuredWidth(),
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(v.getContext().getResources()
				.getDrawable(R.drawable.dialog_bgnd));
		popupWindow.setOutsideTouchable(true);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));
		listView.setOnItemClickListener(clickListener);
		popupWindow.showAsDropDown(v);
	}

	public void showBetaDialog() {

		final Dialog webViewDialog = new Dialog(this,
				R.style.LiveclubsDialogTheme);
		webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webViewDialog.setContentView(R.layout.beta_news);
		webViewDialog.setCancelable(true);

		final Button btUpdate = (Button) webViewDialog
				.findViewById(R.id.bt_update);
		// If the package lookup fails the name stays empty, so any stored versionNumber differs
		// and the update button is shown.
		String versionName = "";

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("LiveClubsMapActivity", "Error al obtener la version", e);
		}

		String vers = mPrefs.getString("versionNumber", null);
		// The update button appears only when a versionNumber is stored and differs from the
		// installed version name.
		if (vers != null && !vers.equals(versionName)) {
			btUpdate.setVisibility(View.VISIBLE);
			btUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pname:com.ralvetia.liveclubs"));
					startActivity(i);
					webViewDialog.dismiss();
				}
			});
		} else {
			btUpdate.setVisibility(View.GONE);
		}

		final Button btClose = (Button) webViewDialog
				.findViewById(R.id.bt_close);
		btClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webViewDialog.dismiss();

			}
		});

		WebView webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
		webView.setScrollbarFadingEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// The cache is cleared before loading, so the page is fetched again each time the dialog
		// opens.
		webView.clearCache(true);

		// A Spanish default locale loads the Spanish page; any other language loads the other
		// page.
		if (Locale.getDefault().getLanguage().equals("es")) {
			webView.loadUrl("http://beta-news.example/beta_updates_es.html");
		} else {
			webView.loadUrl("http://beta-news.example/beta_updates.html");
		}

		webViewDialog.show();
	}

	/**
	 * Asynchronous task that counts the unread notifications, messages and
	 * friend requests and shows the badge on their buttons.
	 * 
	 */
	private class NotReadNotifsTask extends
			RalveTiaAsyncTask<Void, Void, Integer[]> {

		/**
		 * The array order is promos, messages, requests; onPostExecute uses index 0 for the
		 * notification button badge.
		 */
		@Override
		protected Integer[] doInBackground(Void... params) {

			PendingNotifications pending = LaunchUtils
					.loadNotifications(getApplicationContext());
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

	/**
	 * Asynchronous AsyncTask that updates the user's selected city according to
	 * the user's selection..
	 * 
	 */
	private class UpdateCityTask extends AsyncTask<Integer, Void, String> {

		/**
		 * The id is set on the user before the request; any exception is logged and leaves the
		 * response null, which onPostExecute treats as a failure.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			String s = null;
			UserFactory.getUser().setIdCiudad(params[0]);
			JSONObject holder;
			try {
				holder = new JSONObject();
				holder.put("idUsuario", UserFactory.getUser().getIdLC());
				holder.put("idCiudad", params[0]);
				holder.put("tokenLC", mPrefs.getString("tokenLC", null));
				holder.put("installation",
						Installation.id(LiveClubsMapActivity.this));
				RestClient rst = RestClient.RestClientFactory
						.getClient(LiveClubsMapActivity.this);
				rst.setJSON(holder);
				rst.execute(RestClient.RequestMethod.POST,
						getString(R.string.ip_update_city));
				s = rst.getResponse();
			} catch (JSONException e) {
				Log.e("MAP", "Error al crear json idCiudad", e);
			} catch (Exception e) {
				Log.e("MAP",
						"Error en la peticion al servidor con el id de ciudad",
						e);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				if (s != null) {
					JSONObject json = new JSONObject(s);
					// Any mensaje value other than OK, a null response or JSON that fails to
					// parse, including a missing mensaje key, shows an error toast and sets the
					// user's city back to 1.
					if (!json.getString("mensaje").equals("OK")) {
						Toast.makeText(LiveClubsMapActivity.this,
								R.string.error, Toast.LENGTH_SHORT).show();
						UserFactory.getUser().setIdCiudad(1);
					}
				} else {
					Toast.makeText(LiveClubsMapActivity.this, R.string.error,
							Toast.LENGTH_SHORT).show();
					UserFactory.getUser().setIdCiudad(1);
				}
			} catch (JSONException e) {
				Toast.makeText(LiveClubsMapActivity.this, R.string.error,
						Toast.LENGTH_SHORT).show();
				UserFactory.getUser().setIdCiudad(1);
			}
		}
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Looks up the last best location on a background thread, accepting a fix within MAX_DISTANCE
	 * and newer than now minus 15 minutes of elapsed realtime; periodic updates are requested at
	 * once without waiting for the lookup.
	 */
	protected void getLocationAndUpdate() {
		AsyncTask<Void, Void, Void> findLastLocationTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Location lastKnownLocation = lastLocationFinder
						.getLastBestLocation(
								MAX_DISTANCE,
								SystemClock.elapsedRealtime()
										- MAX_TIME);
				if (lastKnownLocation != null) {
					// Only the first found location moves the map, and not when a club from
					// ver_en_mapa is to be shown; the move is posted to the UI thread.
					if (firstTimeGeo
							&& getIntent().getStringExtra("ver_en_mapa") == null) {
						final GeoPoint g = new GeoPoint(
								(int) (lastKnownLocation.getLatitude() * 1E6),
								(int) (lastKnownLocation.getLongitude() * 1E6));
						if (controller != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									controller.animateTo(g);
								}
							});
						}
						firstTimeGeo = false;
					}
					UserFactory.getUser().setLatitude(
							lastKnownLocation.getLatitude());
					UserFactory.getUser().setLongitude(
							lastKnownLocation.getLongitude());
					if (promoProvider != null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								promoProvider.updateView(true);

							}
						});
					}

				}
				return null;
			}

		};
		findLastLocationTask.execute();
		requestLocationUpdates();
	}

	/**
	 * Adds the given {@link Overlay} into the map.
	 * 
	 * @param ov
	 *            {@link Overlay} to add.
	 */
	protected void addToMaps(Overlay ov) {
		// Itemized overlays are populated before they are added, so their items are ready when the
		// map draws.
		if (ov instanceof RalveTiaItemizedOverlay) {
			((RalveTiaItemizedOverlay) ov).doPopulate();
		}
		mapaOverlays.add(ov);
		mapa.postInvalidate();
	}

	/**
	 * Removes the given {@link Overlay} from the map.
	 * 
	 * @param ov
	 *            {@link Overlay} to remove.
	 */
	protected void removeFromMaps(Overlay ov) {
		mapaOverlays.remove(ov);
		mapa.postInvalidate();
	}

	/**
	 * Start receiving location updates.
	 */
	private void update() {
		// The flag is set first so callbacks checking it see the updates as on.
		updatesEnabled = true;
		getLocationAndUpdate();
		myLocationOverlay.enableMyLocation();
	}

	/**
	 * Stop receiving location updates.
	 */
	private void disable() {
		updatesEnabled = false;
		disableLocationUpdates();
		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Requests periodic updates through the requester, which was built from the same location
	 * manager; if the best provider ignoring enabled state differs from the best enabled one, for
	 * example when the best is off or none is enabled, a listener is also put on the best provider
	 * to learn when it is switched on.
	 */
	protected void requestLocationUpdates() {
		locationUpdateRequester.requestLocationUpdates(
				MAX_TIME,
				MAX_DISTANCE, criteria,
				locListener);

		String bestProvider = locManager.getBestProvider(criteria, false);
		String bestAvailableProvider = locManager
				.getBestProvider(criteria, true);

		if (bestProvider != null && !bestProvider.equals(bestAvailableProvider)) {
			locManager.requestLocationUpdates(bestProvider, 0, 0,
					bestInactiveLocationProviderListener, getMainLooper());
		}
	}

	/**
	 * Stops location updates.
	 */
	protected void disableLocationUpdates() {
		// Both listeners are removed from the same location manager the requester uses; the
		// last-location finder is cancelled only when the activity is finishing.
		locManager.removeUpdates(locListener);
		locManager.removeUpdates(bestInactiveLocationProviderListener);
		if (isFinishing()) {
			lastLocationFinder.cancel();
		}
	}

	/**
	 * Type 0 is handled by the notification button, 1 by the friend request button, which also
	 * reloads friends and drops any pending load, and 2 by the message button; if menuListener is
	 * absent or returns false from notifyAdapter the badge is set, and other types do nothing.
	 */
	public void notify(int type) {
		switch (type) {
		case 0:
			if (menuListener == null || !menuListener.notifyAdapter(type)) {
				final ImageView image = (ImageView) findViewById(R.id.notifBtnImg);
				// Posted with runOnUiThread so notify can be called from any thread.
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
			if (menuListener == null || !menuListener.notifyAdapter(type)) {
				final ImageView image = (ImageView) findViewById(R.id.freqBtnImg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						image.setImageResource(R.drawable.freq_btn_badge);
						image.invalidate();
					}
				});

			}
			handler.removeCallbacks(updateData);
			new ReloadFriendsTask(this, null, null).execute();
			break;
		case 2:
			if (menuListener == null || !menuListener.notifyAdapter(type)) {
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

		}
	}

}
