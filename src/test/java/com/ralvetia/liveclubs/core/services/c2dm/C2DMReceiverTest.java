/*
 * Plays the C2DM side of push. startLoggedIn stores the notification preference and a token, runs
 * the splash through to the map and scans the started services for a REGISTER request. The tests
 * answer with a REGISTRATION broadcast and poll the test server's registrations until the token
 * appears. With notifications off, no REGISTER is sent, but the token still reaches the server
 * with a null id. RECEIVE broadcasts of each kind must show as a system notification, or as a
 * badge while the map is open, and must be stored as unread.
 */
package com.ralvetia.liveclubs.core.services.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.home.LiveClubsSplashScreen;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.lists.notifications.NotificationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 10: push, with the test playing Google's C2DM service. */
public class C2DMReceiverTest extends ServerTest {

	/** Starts the app with Bruno's token stored; returns its REGISTER request to C2DM, or null. */
	private Intent startLoggedIn(boolean notifications) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.preference_notif_key), notifications).commit();
		context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("tokenLC", "tok-bruno").commit();
		Robolectric.buildActivity(LiveClubsSplashScreen.class, new Intent(context, LiveClubsSplashScreen.class)).setup();
		waitForStarted(LiveClubsMapActivity.class);
		Intent i;
		// Started services are taken in order until one carries the REGISTER action; null if none
		// does.
		while ((i = shadowOf((Application) context).getNextStartedService()) != null) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	private void waitForRegistration() {
		// Ends once the server holds an entry for the token, whatever its value.
		idleUntil(() -> server.Server.registrations().containsKey("tok-bruno"));
	}

	@Test
	public void theRegistrationReachesTheServer() {
		assertEquals("com.google.android.gsf", startLoggedIn(true).getPackage());
		// The broadcast is addressed to this package and uses the package name as its category.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
				.addCategory(context.getPackageName()).putExtra("registration_id", "reg-bruno-1"));
		waitForRegistration();
		assertEquals("reg-bruno-1", server.Server.registrations().get("tok-bruno"));
	}

	@Test
	public void withoutNotificationsOnlyTheServerIsTold() {
		// No REGISTER request is sent, yet the server still gets an entry for the token, with a
		// null value.
		assertNull(startLoggedIn(false));
		waitForRegistration();
		assertNull(server.Server.registrations().get("tok-bruno"));
	}

	private void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).addCategory(context.getPackageName());
		// Arguments are read as key and value pairs, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		context.sendBroadcast(intent);
		idle(100);
	}

	@Test
	public void eachKindIsStoredAndShown() throws Exception {
		push("tipo", "amigo", "nombre", "Diego Sánchez", "urlAmigo", "http://127.0.0.1:8765/img/user4.png", "id", "4");
		push("tipo", "personal", "urlAmigo", "http://127.0.0.1:8765/img/user2.png", "mensaje", "Bruno en Discoteca Ópera||| ¿Vienes?", "idSender", "2",
				"id", "31", "senderAllowMssg", "true", "estadoAmistad", "1", "nombreLocal", "Discoteca Ópera", "nombre", "Bruno Martín");
		// The personal message must be notification id 1; its text is the sender name, a colon and
		// the part after the ||| separator, which is " ¿Vienes?", hence the two spaces.
		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Bruno Martín:  ¿Vienes?", shadowOf(shown).getContentText());
		// Sending the content intent must open the notification list.
		shown.contentIntent.send();
		waitForStarted(NotificationActivity.class);

		// With the map open, a promotion marks its button instead.
		logIn("tok-bruno");
		ActivityController<LiveClubsMapActivity> map = Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		push("tipo", "promocion", "mensaje", "2x1 en copas", "nombreLocal", "Club Malasaña", "urlTipoPromo", "http://127.0.0.1:8765/img/promo4.png",
				"horaDesde", "23:00", "horaHasta", "01:00", "id", "1");
		assertEquals(R.drawable.notif_btn_badge, shadowOf(((ImageView) map.get().findViewById(R.id.notifBtnImg)).getDrawable()).getCreatedFromResId());
		// Notification 1 still shows the message, so the promotion did not replace it.
		assertEquals("Bruno Martín:  ¿Vienes?", shadowOf(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1)).getContentText());
		map.pause();

		// One unread item of each kind was stored: the request, the message and the promotion.
		PendingNotifications stored = LaunchUtils.loadNotifications(context);
		assertEquals(1, stored.countNotReadRequests());
		assertEquals(1, stored.countNotReadMsg());
		assertEquals(1, stored.countNotReadPromos());
	}
}
