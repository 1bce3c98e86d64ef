/*
 * Builds the club screen from a club in the clubs cache. The lookup must come before
 * super.onCreate, so that fragments restored there can already read the club through getClub.
 * Buttons go back, show the club on the map, or post the club as a favourite. addFavourite sends
 * that request on a new thread, and AddFavHandler reads the reply from the rest field on the UI
 * thread, where the activity, and with it the handler, is constructed. When the screen finishes, a
 * club added to the cache only for it is removed again.
 */
package com.ralvetia.liveclubs.core.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.fragment.LiveClubsCameraFragment;
import com.ralvetia.liveclubs.core.detail.fragment.LiveClubsSpecialFragment;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.AccentUtils;
import com.ralvetia.liveclubs.utils.HandlerMessages;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RalveTiaFragmentActivity;
import com.ralvetia.liveclubs.utils.RestClient;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Club screen: the club's data, its camera and its events and current promotion. Started with the
 * club id in the "club" extra; "from_map" tells it was opened from the map balloon, and
 * "removeAfter" that the club was added to the cache only for this screen.
 */
public class LiveClubsDetailedActivity extends RalveTiaFragmentActivity {

	/**
	 * Non-null only between onResume and onPause, pointing at the club screen in front.
	 */
	public static LiveClubsDetailedActivity activity = null;

	/**
	 * Null only when the id is not cached, and then onCreate finishes at once. The fragments and
	 * the handler read it afterwards.
	 */
	private LiveClub club;
	/**
	 * Kept in a field, not a local, because AddFavHandler reads the response back from it. Each
	 * click replaces it with the client just obtained.
	 */
	private RestClient rest;
	/**
	 * Built in a field initializer, so it belongs to the thread that constructs the activity, and
	 * its messages run there.
	 */
	private AddFavHandler han = new AddFavHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragments read the club in onAttach, and super.onCreate already attaches the ones
		// saved before a restart, so the club is looked up first.
		club = LiveClubsCacheFactory.getCache().getClub(getIntent().getStringExtra("club"));
		super.onCreate(savedInstanceState);

		// super.onCreate has already run, as the framework requires, even for a missing club; only
		// then does the screen toast and finish.
		if (club == null) {
			Toast.makeText(this, R.string.s1_club_not_found, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.club_detail);

		((TextView) findViewById(R.id.backTopBarTitle)).setText(club.getName());
		((TextView) findViewById(R.id.clubType)).setText(club.getTipoLocal());
		((TextView) findViewById(R.id.clubAddress)).setText(club.getDireccion());
		((TextView) findViewById(R.id.clubSchedule)).setText(club.getHorario1() + "\n" + club.getHorario2());
		((TextView) findViewById(R.id.clubMusic)).setText(club.getTipoMusica());
		// Spanish locales get the Spanish offer, every other language the English one.
		if (Locale.getDefault().getLanguage().equals("es")) {
			((TextView) findViewById(R.id.clubOffer)).setText(club.getOfertaDef());
		} else {
			((TextView) findViewById(R.id.clubOffer)).setText(club.getOfertaDefEN());
		}

		Button back = (Button) findViewById(R.id.backTopBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button map = (Button) findViewById(R.id.clubSeeOnMap);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().trackEvent("Click", "Ver en mapa", club.getId(), 0);
				// Opened from the map balloon, the map is just below this screen.
				if (getIntent().getBooleanExtra("from_map", false)) {
					finish();
				} else {
					// CLEAR_TOP brings back the map under this screen, which gets the name in
					// onNewIntent and centres the club whose accent-free name equals it.
					Intent i = new Intent(LiveClubsDetailedActivity.this, LiveClubsMapActivity.class);
					i.putExtra("ver_en_mapa", AccentUtils.removeAccents(club.getName()));
					// Without CLEAR_TOP a second map would be opened on top of this screen instead
					// of returning to the map below it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
		});

		// Only a club that is not among the user's favourites offers to be added.
		Button addFav = (Button) findViewById(R.id.clubAddFav);
		// Visibility is decided once here; afterwards only an accepted reply in AddFavHandler
		// hides the button.
		addFav.setVisibility(UserFactory.getUser().isFavourite(club.getId()) ? View.GONE : View.VISIBLE);
		addFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFavourite();
			}
		});

		// After a restart the fragments are already back in their containers.
		if (savedInstanceState == null) {
			// The containers clubCameraFrame and clubSpecialFrame come from club_detail, so the
			// layout must be set above before this transaction.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.clubCameraFrame, new LiveClubsCameraFragment())
					.add(R.id.clubSpecialFrame, new LiveClubsSpecialFragment())
					.commit();
		}
	}

	/**
	 * Posts the club to ip_add_fav on the shared rest client from a background thread; the reply
	 * goes to han with ADD_FAV_OK.
	 */
	private void addFavourite() {
		rest = RestClient.RestClientFactory.getClient(this);
		JSONObject holder = new JSONObject();
		try {
			holder.put("idUsuario", UserFactory.getUser().getIdLC());
			// A missing session token is passed as null, and JSONObject.put drops the key for a
			// null value.
			holder.put("tokenLC", getSharedPreferences("SESSION", 0).getString("tokenLC", null));
			holder.put("installation", Installation.id(this));
			holder.put("idLocal", club.getId());
			rest.setJSON(holder);
			// The request runs off the UI thread, and its result reaches the screen only through
			// han.
			new Thread() {
				public void run() {
					try {
						// The handler and the message code go with the request; the handler
						// ignores any other code before reading the response.
						rest.execute(RestClient.RequestMethod.POST, getString(R.string.ip_add_fav), han, HandlerMessages.ADD_FAV_OK);
					} catch (Exception e) {
						// An exception thrown here is only logged.
						Log.e("", "Excepcion al llamar al servidor para añadir favorito", e);
					}
				}
			}.start();
		} catch (JSONException e) {
			Log.e("", "Excepcion al construir el JSON", e);
		}
	}

	/**
	 * Reads the server's answer to adding the club to the favourites: "OK" adds it and hides the
	 * button, any other answer shows an error.
	 */
	static class AddFavHandler extends Handler {
		/**
		 * The weak reference stops a pending server reply from keeping the activity alive.
		 */
		private WeakReference<LiveClubsDetailedActivity> mActivity;

		AddFavHandler(LiveClubsDetailedActivity act) {
			mActivity = new WeakReference<LiveClubsDetailedActivity>(act);
		}

		public void handleMessage(Message msg) {
			// The reference is null once the activity has been collected, and then a late reply is
			// dropped.
			LiveClubsDetailedActivity activity = mActivity.get();
			if (activity == null || msg.what != HandlerMessages.ADD_FAV_OK) {
				return;
			}
			try {
				// The reply must be JSON with a "mensaje" string. A missing key or bad JSON throws
				// JSONException and falls through to the error toast.
				if (new JSONObject(activity.rest.getResponse()).getString("mensaje").equals("OK")) {
					// The in-memory favourites change only after the server has accepted the
					// addition.
					UserFactory.getUser().getFavoritos().add(activity.club.getId());
					activity.findViewById(R.id.clubAddFav).setVisibility(View.GONE);
					return;
				}
			} catch (JSONException e) {
				Log.e("", "Error al añadir favorito", e);
			}
			// Reached for any reply other than "OK" and for JSON that cannot be read.
			Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Read by the fragments. It is null only before onCreate's lookup or when the club was not
	 * found.
	 */
	public LiveClub getClub() {
		return club;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
	}

	@Override
	public void onPause() {
		activity = null;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A club fetched only for this screen leaves the cache with it, but not on a restart.
		if (club != null && isFinishing() && getIntent().getBooleanExtra("removeAfter", false)) {
			// The club null check covers a screen that finished at once because the club was not
			// cached.
			LiveClubsCacheFactory.getCache().removeClub(club.getId());
		}
		super.onDestroy();
	}
}
