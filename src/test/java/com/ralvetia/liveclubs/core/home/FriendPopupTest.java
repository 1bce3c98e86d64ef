/*
 * Tests the popup that a tap on a person in a profile's friends list opens, using the Screens
 * helpers to reach the map, the left menu and the profile. Each popup button is checked by the
 * activity or intent extra that it starts. A second profile then shows the popup for a non-friend,
 * whose Add button turns into Send message after the add.
 */
package com.ralvetia.liveclubs.core.home;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.AdapterView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.lists.friends.Screens;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12, job 6: the popup of a person of a profile's friends strip. */
public class FriendPopupTest extends Screens {

	/**
	 * Clicks the list item with a null view and the position as its id. It returns the newest
	 * dialog, which is the popup only if the click opened one.
	 */
	private static Dialog tap(LiveClubsProfileActivity profile, int position) {
		((AdapterView<?>) profile.findViewById(R.id.profileFriendsList)).performItemClick(null, position, position);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void popupShowsThePersonAndItsButtonsWork() throws Exception {
		anaOnMap();
		leftMenu(R.string.slidingmenu_profile);
		LiveClubsProfileActivity profile = open(LiveClubsProfileActivity.class);
		Dialog bruno = tap(profile, 0);
		// texts() joins the visible texts of the popup with " | ", so this one string fixes both
		// the content and the order of the labels and buttons.
		assertEquals("Bruno Martín | I'm in Liveclubs! | Discoteca Ópera | Elapsed: 30 minutes. | See profile | Send message | Close",
				texts(bruno.getWindow().getDecorView()));
		bruno.findViewById(R.id.profileDialogClub).performClick();
		assertEquals("9", waitForStarted(LiveClubsDetailedActivity.class).getStringExtra("club"));
		// The popup is opened again before each button, so every button is pressed on a fresh
		// dialog from the same list position.
		tap(profile, 0).findViewById(R.id.profileDialogSendMsg).performClick();
		assertEquals("2", waitForStarted(LiveClubsConversationActivity.class).getStringExtra("idFriend"));
		tap(profile, 0).findViewById(R.id.profileDialogSeeProf).performClick();
		LiveClubsProfileActivity brunos = open(LiveClubsProfileActivity.class);
		assertEquals("2", ((LiveClubsUser) brunos.getIntent().getParcelableExtra("userFriend")).getIdLC());

		// The friend's profile gets half a second of looper time so its friends list is filled
		// before position 2 is tapped.
		idle(500);
		Dialog elena = tap(brunos, 2);
		assertEquals("Elena Ruiz | I'm in Liveclubs! | Azotea Chill | Elapsed: 2 hours. | See profile | Add | Close",
				texts(elena.getWindow().getDecorView()));
		elena.findViewById(R.id.profileDialogAdd).performClick();
		// After Add, the same dialog object is read again, so the popup must update its button in
		// place instead of opening a new dialog.
		idle(500);
		assertEquals("Elena Ruiz | I'm in Liveclubs! | Azotea Chill | Elapsed: 2 hours. | See profile | Send message | Close",
				texts(elena.getWindow().getDecorView()));
		// relations() reads the stored relations after the add, so the popup's change is checked
		// on the server side as well as on screen.
		assertEquals("2:1 3:1 4:3 5:2 6:2 7:4", relations());
	}
}
