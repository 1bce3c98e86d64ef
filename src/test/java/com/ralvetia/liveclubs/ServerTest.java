package com.ralvetia.liveclubs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.ralvetia.liveclubs.core.services.LiveClubsDataLoadService;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.api.EventsCacheFactory;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.PromosCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Base of the jobs' tests: the replacement server from stubs/ runs in this JVM with its data fresh
 * for each test, and the app's shared state (user, caches, clients, sessions) starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	private static server.Server replacement;

	protected Context context;

	@Before
	public void freshServerAndApp() throws Exception {
		if (replacement == null) {
			replacement = server.Server.start(8765);
		} else {
			replacement.reset();
		}
		context = RuntimeEnvironment.getApplication();
		UserFactory.clearUser();
		LiveClubsCacheFactory.clearCache();
		EventsCacheFactory.clearCache();
		PromosCacheFactory.clearCache();
		RestClient.RestClientFactory.clearClient();
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		noScreenOpen();
		// A key event of an earlier test leaves touch mode, which Robolectric keeps across tests.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** No screen in the foreground: screens clear these in onPause, which earlier tests never reach. */
	private static void noScreenOpen() throws Exception {
		for (String screen : ("core.map.LiveClubsMapActivity model.lists.LiveClubsContentsListActivity model.lists.notifications.LiveClubsConversationActivity "
				+ "model.lists.friends.LiveClubsFriendsTabActivity core.home.LiveClubsPreferencesActivity core.home.LiveClubsProfileActivity "
				+ "core.home.LiveClubsProfilePicActivity beta.LiveClubsTutorialActivity core.detail.EventsDetailedActivity core.detail.LiveClubsDetailedActivity "
				+ "core.home.LiveClubsLoginActivity core.home.LiveClubsRegisterActivity core.home.LiveClubsSplashScreen model.lists.friends.SearchForFriendsListActivity").split(" ")) {
			Class.forName("com.ralvetia.liveclubs." + screen).getField("activity").set(null, null);
		}
	}

	/** Reloads the server's data from its data file as changed by edit (what requests changed is lost). */
	protected static void changeServerData(Consumer<JsonObject> edit) throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
		edit.accept(data);
		Path changed = Files.createTempFile("data", ".json");
		Files.writeString(changed, data.toString());
		System.setProperty("server.data", changed.toString());
		try {
			replacement.reset();
		} finally {
			System.clearProperty("server.data");
		}
	}

	/**
	 * Logs in as the splash does with a stored token (ip_logLC): the token is kept in SESSION and
	 * the reply's user and cities are parsed.
	 */
	protected void logIn(String token) throws Exception {
		context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("tokenLC", token).commit();
		RestClient rst = new RestClient(context);
		rst.setJSON(new JSONObject().put("tokenLC", token).put("installation", Installation.id(context)));
		rst.execute(RestClient.RequestMethod.POST, context.getString(R.string.ip_logLC));
		JSONObject reply = new JSONObject(rst.getResponse());
		new LiveClubsJSONParser().parseCities(reply);
		new LiveClubsJSONParser().parseUserAttributes(reply);
	}

	/**
	 * Plays the system's part for the load service that the map starts: runs it, and waits until it
	 * has filled the caches.
	 */
	protected void loadData() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(LiveClubsDataLoadService.class, started).create().startCommand(0, 1);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !LiveClubsCacheFactory.getCache().isClubsEmpty() && !EventsCacheFactory.getCache().isEventsEmpty();
			}
		});
	}

	/** Runs the main looper while background work (server calls, downloads) goes on. */
	protected static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
	}

	protected static void idleUntil(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				idle(50);
				if (condition.call()) {
					idle(50);
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fail("timed out");
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected Intent waitForStarted(final Class<? extends Activity> cls) {
		final Intent[] found = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = nextStarted()) != null) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
						found[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}
}
