/*
 * Checks the conversations list and a single conversation, fed by Screens.push as if from the push
 * service. messagesOfTwoDays makes four messages under two time zones so they fall on two dates,
 * kept in yesterday and today. shown strips the hours so rows compare by text, and longPress picks
 * an option from a row's context menu. Stored state is checked with LaunchUtils.loadNotifications
 * beside what the list shows.
 */
package com.ralvetia.liveclubs.model.lists.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.Screens;
import com.ralvetia.liveclubs.utils.LaunchUtils;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, jobs 7 and 8: the conversations and a conversation. */
public class MessagesTest extends Screens {

	private String yesterday, today;

	/** Carla's "¿Vienes?" (from club 16) and Bruno's a day before Carla's "Te espero" (club 4) and Fernando's. */
	private void messagesOfTwoDays() {
		TimeZone here = TimeZone.getDefault();
		// GMT-12 and GMT+12 are 24 hours apart, so at any instant their dates differ by one day.
		// The first two messages get the earlier date and the last two the later.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
		push("3", "Carla López", "16", "¿Vienes?");
		push("2", "Bruno Martín", "9", "Estoy en la Ópera");
		yesterday = LaunchUtils.getDays();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
		push("3", "Carla López", "4", "Te espero");
		push("6", "Fernando Gil", "16", "Hola");
		today = LaunchUtils.getDays();
		// Puts the default zone back for later tests; an exception before this line would leave it
		// changed.
		TimeZone.setDefault(here);
	}

	private ListView conversations() throws Exception {
		leftMenu(R.string.slidingmenu_chat);
		return (ListView) open(LiveClubsContentsListActivity.class).findViewById(android.R.id.list);
	}

	/** The rows without their hours. */
	private static String shown(ListView list) {
		// Removes each " | hh:mmh" part, so [Carla | 21:05h | x] becomes [Carla | x].
		return rows(list).toString().replaceAll(" \\| \\d\\d:\\d\\dh", "");
	}

	private void longPress(ListView list, int row, int option) {
		// getChildAt counts the children on screen, not adapter positions. The context menu comes
		// up as an AlertDialog whose items are clicked by index.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
		idle(300);
	}

	@Test
	public void conversationsNewestFirstAndDeleted() throws Exception {
		anaOnMap();
		messagesOfTwoDays();
		ListView list = conversations();
		assertEquals("[Carla López |  Te espero, Fernando Gil |  Hola, Bruno Martín |  Estoy en la Ópera]", shown(list));
		// Option 0 deletes that row's conversation both on screen and in storage; option 1, used
		// below, deletes them all.
		longPress(list, 0, 0);
		assertEquals("[Fernando Gil |  Hola, Bruno Martín |  Estoy en la Ópera]", shown(list));
		assertEquals(2, LaunchUtils.loadNotifications(context).getConversAsList().size());
		longPress(list, 1, 1);
		assertEquals(0, list.getCount());
		assertEquals(0, LaunchUtils.loadNotifications(context).getConversAsList().size());
	}

	@Test
	public void conversationShowsSendsReceivesAndOpensClubs() throws Exception {
		anaOnMap();
		messagesOfTwoDays();
		conversations().performItemClick(null, 0, 0);
		LiveClubsConversationActivity carla = open(LiveClubsConversationActivity.class);
		ListView list = (ListView) carla.findViewById(android.R.id.list);
		// Carla's two messages, each under the date it was made.
		assertEquals("[" + yesterday + " |  ¿Vienes?, " + today + " |  Te espero]", shown(list));
		((EditText) carla.findViewById(R.id.enter_message)).setText("¿Dónde?");
		carla.findViewById(R.id.send_message).performClick();
		// Typing on before the reply changes nothing that was sent.
		((EditText) carla.findViewById(R.id.enter_message)).setText("Ya");
		idle(500);
		push("3", "Carla López", "4", "Voy");
		idle(100);
		assertTrue(shown(list).endsWith("¿Dónde?,  Voy]"));
		// Position 1 is "Te espero", sent from club 4. Position 0, "¿Vienes?", opens club 16 with
		// removeAfter set.
		list.performItemClick(null, 1, 1);
		Intent club = waitForStarted(LiveClubsDetailedActivity.class);
		assertEquals("4", club.getStringExtra("club"));
		list.performItemClick(null, 0, 0);
		club = waitForStarted(LiveClubsDetailedActivity.class);
		assertEquals("16", club.getStringExtra("club"));
		assertEquals(true, club.getBooleanExtra("removeAfter", false));
	}

	@Test
	public void aMessageFromAnotherFriendIsStillStoredAfterAReply() throws Exception {
		anaOnMap();
		push("3", "Carla López", "16", "¿Vienes?");
		conversations().performItemClick(null, 0, 0);
		LiveClubsConversationActivity carla = open(LiveClubsConversationActivity.class);
		push("2", "Bruno Martín", "9", "¿Sigues ahí?");
		((EditText) carla.findViewById(R.id.enter_message)).setText("Ya voy");
		carla.findViewById(R.id.send_message).performClick();
		idle(500);
		// Carla has two, her message and the reply. Bruno has one: his message came after the
		// conversation opened and was kept when the reply was saved.
		assertEquals(2, LaunchUtils.loadNotifications(context).getConversation("3").size());
		assertEquals(1, LaunchUtils.loadNotifications(context).getConversation("2").size());
	}

	@Test
	public void emptyAndRefusedMessagesShowTheirMessages() throws Exception {
		anaOnMap();
		push("8", "Hugo Torres", "10", "Hola Ana");
		conversations().performItemClick(null, 0, 0);
		LiveClubsConversationActivity hugo = open(LiveClubsConversationActivity.class);
		hugo.findViewById(R.id.send_message).performClick();
		// An empty box is refused at once, before any idle, with a toast.
		assertEquals(hugo.getString(R.string.message_null), ShadowToast.getTextOfLatestToast());
		((EditText) hugo.findViewById(R.id.enter_message)).setText("Hola Hugo");
		hugo.findViewById(R.id.send_message).performClick();
		idle(500);
		// The server refuses the message to Hugo: the user_changed toast shows and the list keeps
		// its single row.
		assertEquals(hugo.getString(R.string.user_changed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) hugo.findViewById(android.R.id.list)).getCount());
	}
}
