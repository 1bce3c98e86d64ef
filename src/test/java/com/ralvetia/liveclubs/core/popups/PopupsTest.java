/*
 * Feeds push messages straight into C2DMReceiver while the map is open and checks the three top
 * buttons. Each button first shows its badge drawable. Tapping it opens a popup list, puts back
 * the button's normal drawable and leaves the stored notifications marked read. Rows of the popups
 * then open a conversation, a profile or the friends tab. The screen, the four-argument push and
 * rows come from Screens.
 */
package com.ralvetia.liveclubs.core.popups;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.services.c2dm.C2DMReceiver;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.Screens;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 12, job 9: the popups of the top buttons. */
public class PopupsTest extends Screens {

	/**
	 * Calls onReceive directly with the RECEIVE action, so no broadcast delivery is involved.
	 */
	private void push(Intent extras) {
		new C2DMReceiver().onReceive(context, extras.setAction("com.google.android.c2dm.intent.RECEIVE"));
	}

	private void pushFriend(String tipo, String id, String name) {
		// The picture address points at the local test server on port 8765 with that user id.
		push(new Intent().putExtra("tipo", tipo).putExtra("id", id).putExtra("nombre", name)
				.putExtra("urlAmigo", "http://127.0.0.1:8765/img/user" + id + ".png"));
	}

	/** The drawable the top button shows. */
	private int shows(int button) {
		// Returns the resource id that the button's current drawable was created from.
		return shadowOf(((ImageView) screen.get().findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the top button, checks its badge went, and gives its popup's list. */
	private ListView popup(int button, int noBadge) {
		screen.get().findViewById(button).performClick();
		idle(300);
		assertEquals(noBadge, shows(button));
		// The list is looked up in the application's latest popup window.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupMapList);
	}

	@Test
	public void popupsShowTheirItemsOpenThemAndClearBadges() throws Exception {
		anaOnMap();
		push(new Intent().putExtra("tipo", "promocion").putExtra("mensaje", "2x1 en copas").putExtra("nombreLocal", "Copas del Sol")
				.putExtra("horaDesde", "22").putExtra("horaHasta", "2").putExtra("id", "2").putExtra("urlTipoPromo", ""));
		push("2", "Bruno Martín", "9", "Estoy en la Ópera");
		pushFriend("amigo", "4", "Diego Sánchez");
		pushFriend("amigoAceptado", "2", "Bruno Martín");
		idle(300);
		// After the four pushes, each of the three buttons shows its badge drawable.
		assertEquals(asList(R.drawable.notif_btn_badge, R.drawable.msg_btn_badge, R.drawable.freq_btn_badge),
				asList(shows(R.id.notifBtnImg), shows(R.id.msgBtnImg), shows(R.id.freqBtnImg)));

		assertEquals(asList("Copas del Sol | 2x1 en copas 22h - 2h"), rows(popup(R.id.notifBtnImg, R.drawable.notif_btn_selector)));
		ListView messages = popup(R.id.msgBtnImg, R.drawable.msg_btn_selector);
		assertEquals(asList("Bruno Martín |  Estoy en la Ópera"), rows(messages));
		messages.performItemClick(null, 0, 0);
		assertEquals("2", waitForStarted(LiveClubsConversationActivity.class).getStringExtra("idFriend"));
		ListView requests = popup(R.id.freqBtnImg, R.drawable.freq_btn_selector);
		assertEquals(asList("Bruno Martín | is your friend", "Diego Sánchez | wants to be your friend"), rows(requests));
		PendingNotifications stored = LaunchUtils.loadNotifications(context);
		// Opening the three popups leaves zero unread promotions, messages and requests in
		// storage.
		assertEquals(asList(0, 0, 0), asList(stored.countNotReadPromos(), stored.countNotReadMsg(), stored.countNotReadRequests()));

		requests.performItemClick(null, 0, 0);
		LiveClubsUser bruno = waitForStarted(LiveClubsProfileActivity.class).getParcelableExtra("userFriend");
		assertEquals("2", bruno.getIdLC());
		// After the accepted friend's profile is opened, only the pending request remains in the
		// list.
		requests = popup(R.id.freqBtnImg, R.drawable.freq_btn_selector);
		assertEquals(asList("Diego Sánchez | wants to be your friend"), rows(requests));
		requests.performItemClick(null, 0, 0);
		LiveClubsFriendsTabActivity friends = open(LiveClubsFriendsTabActivity.class);
		// The pending request must open the friends screen on tab 1, listing that request.
		assertEquals(1, ((TabHost) friends.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(asList("D", "Diego Sánchez | \"I'm in Liveclubs!\" | Accept | Reject"), rows((ListView) friends.findViewById(android.R.id.list)));
	}

	@Test
	public void theBlankRowAfterTenConversationsOpensNothing() throws Exception {
		anaOnMap();
		for (int i = 0; i < 10; i++) {
			push(String.valueOf(20 + i), "Amigo " + i, "9", "Hola");
		}
		idle(300);
		ListView messages = popup(R.id.msgBtnImg, R.drawable.msg_btn_selector);
		// Ten conversations give eleven rows; row 10 is the extra one, and clicking it must start
		// nothing.
		assertEquals(11, messages.getAdapter().getCount());
		messages.performItemClick(null, 10, 10);
		assertNull(nextStarted());
	}
}
