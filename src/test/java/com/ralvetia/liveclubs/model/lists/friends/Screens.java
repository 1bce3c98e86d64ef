/*
 * Shared steps of the friends and messages tests. anaOnMap logs Ana in, shows the map and sets
 * screen. open then replaces screen with each activity the app starts, pausing and stopping the
 * one before. leftMenu, rows, row and texts tap and read the screen on top as the user sees it.
 * push, relations and post reach the app's receiver and the test server directly. anaOnMap must
 * run before open or leftMenu, which both read screen.
 */
package com.ralvetia.liveclubs.model.lists.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.core.services.c2dm.C2DMReceiver;
import com.ralvetia.liveclubs.utils.RestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the friends and messages jobs' tests (not a test): the screens are opened one from
 * another as the app starts them, the one left behind paused as Android does.
 */
public abstract class Screens extends ServerTest {

	/** The screen on top. */
	protected ActivityController<? extends Activity> screen;

	/** Ana logged in, on the map with its data loaded. */
	protected LiveClubsMapActivity anaOnMap() throws Exception {
		logIn("tok-ana");
		// The server's clock, kept by the splash at login (logIn leaves it out).
		context.getSharedPreferences("SESSION", 0).edit().putLong("startTimeServer", System.currentTimeMillis())
				.putLong("startTimeDevice", SystemClock.elapsedRealtime()).commit();
		// setup takes the activity through create, start and resume; windowFocusChanged(true) adds
		// the focus a real window would get.
		screen = Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup().windowFocusChanged(true);
		loadData();
		// The map has shown its data when the menu offers Madrid's cameras.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) screen.get().findViewById(R.id.slideMenuList)).contains(context.getString(R.string.slidingmenu_cameras));
			}
		});
		return (LiveClubsMapActivity) screen.get();
	}

	/** Waits for the app to start cls and shows it over the current screen, its window focused. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Class<T> cls) {
		Intent started = waitForStarted(cls);
		// The screen left behind is paused and stopped, not destroyed, as Android does when
		// another activity covers it.
		screen.pause().stop();
		screen = Robolectric.buildActivity(cls, started).setup().windowFocusChanged(true);
		idle(300);
		return (T) screen.get();
	}

	/** Pulls the list down from its top and lets go. */
	protected static void pull(ListView list) {
		// Down at y 10, a move to y 400 at 50 ms and the release there at 100 ms: a 390-pixel drag
		// from the list's top.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** Taps the option of the screen's left menu that shows that text. */
	protected void leftMenu(int text) {
		screen.get().findViewById(R.id.menuBtnImg).performClick();
		ListView menu = (ListView) screen.get().findViewById(R.id.slideMenuList);
		// rows leaves list headers out while performItemClick counts them, so this needs a menu
		// with no header views. A text that is not shown gives -1.
		int row = rows(menu).indexOf(context.getString(text));
		menu.performItemClick(null, row, row);
	}

	/** What the view shows: its visible texts joined by " | ". */
	protected static String texts(View v) {
		// Drops the leading separator. If no text is visible the builder is empty, and
		// substring(3) throws StringIndexOutOfBoundsException.
		return texts(v, new StringBuilder()).substring(3);
	}

	/** What each row of the list shows (its visible texts joined by " | "), list headers left out. */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// Starting at the header count skips the headers; each row is built afresh, with no view
		// to recycle.
		for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) {
			rows.add(texts(a.getView(i, null, list)));
		}
		return rows;
	}

	/** The row view at that position (headers counted), as the list draws it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static StringBuilder texts(View v, StringBuilder s) {
		// Depth first: an INVISIBLE or GONE view hides its whole subtree, and empty TextViews add
		// nothing. Buttons are TextViews, so their labels count, as in " | Accept | Reject".
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" | ").append(((TextView) v).getText());
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
		}
		return s;
	}

	/** A message of that user (checked in at club, or "") as Google's C2DM service delivers it. */
	protected void push(String idSender, String name, String club, String text) {
		// Calls the receiver directly with the intent the push service would broadcast. The
		// mensaje extra is the name, three bars and a space, then the text.
		new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tipo", "personal")
				.putExtra("idSender", idSender).putExtra("nombre", name).putExtra("mensaje", name + "||| " + text).putExtra("id", club)
				.putExtra("urlAmigo", "http://127.0.0.1:8765/img/user" + idSender + ".png").putExtra("nombreLocal", "")
				.putExtra("senderAllowMssg", "true").putExtra("estadoAmistad", "1"));
	}

	/** Ana's relations on the server, "id:estadoAmistad" each. */
	protected String relations() throws Exception {
		String url = context.getString(R.string.ip_friends) + "/idUsuario=1&i=test&t=tok-ana";
		JSONArray a = new JSONObject(RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null)).getJSONArray("usuarioLC");
		String s = "";
		// Each relation adds " id:state", and trim drops the first space. Two relations give, for
		// example, "2:1 3:1"; none gives an empty string.
		for (int i = 0; i < a.length(); i++) s += " " + a.getJSONObject(i).getString("idUsuario") + ":" + a.getJSONObject(i).getInt("estadoAmistad");
		return s.trim();
	}

	/** Posts to ip_<name> as the app of the user of that token would. */
	protected void post(String name, String token, JSONObject json) throws Exception {
		// For req_friendsh this looks up the string ip_req_friendsh. An unknown name gives 0, and
		// getString(0) then throws Resources.NotFoundException.
		int url = context.getResources().getIdentifier("ip_" + name, "string", context.getPackageName());
		// Adds the token and installation to the caller's own JSON; the answer is ignored.
		RestClient.getHttpConnection(context.getString(url), RestClient.RequestMethod.POST, json.put("tokenLC", token).put("installation", "test"));
	}
}
