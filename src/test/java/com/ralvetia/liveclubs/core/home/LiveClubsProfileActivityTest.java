/*
 * Tests a user's own profile, its edit form and other users' profiles against the test server.
 * openOwnProfile() logs in, lets the map load the data and opens the profile. open() replaces the
 * controller and the profile fields, which the helpers then use. edit() pauses the profile around
 * the form and resumes it afterwards. Results are checked both on screen and through GET or login
 * requests made as the same user.
 */
package com.ralvetia.liveclubs.core.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.utils.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 9: Ana's own profile, its edit form and other users' profiles. */
public class LiveClubsProfileActivityTest extends ServerTest {

	/**
	 * Kept next to the activity so edit() can pause and resume that same instance around the form.
	 */
	private ActivityController<LiveClubsProfileActivity> controller;
	private LiveClubsProfileActivity profile;

	/** Ana logs in, the map loads the data, and her profile opens as the map's menu opens it. */
	private void openOwnProfile() throws Exception {
		logIn("tok-ana");
		Robolectric.buildActivity(LiveClubsMapActivity.class, new Intent(context, LiveClubsMapActivity.class)).setup();
		loadData();
		// idOption 6 opens the profile the way the map's menu does, showing the logged-in user's
		// own data.
		open(new Intent(context, LiveClubsProfileActivity.class).putExtra("idOption", 6));
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(LiveClubsProfileActivity.class, intent).setup();
		profile = controller.get();
		// 300 ms of looper time lets the profile run its first posted work before a test reads it.
		idle(300);
	}

	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private void waitForText(int id, String text) {
		idleUntil(() -> text(id).equals(text));
	}

	private void waitForToast(int text) {
		idleUntil(() -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The server's reply to Ana's GET of the endpoint with the pairs. */
	private String server(int ip, String pairs) throws Exception {
		// Builds endpoint/pairs&i=x&t=tok-ana, so pairs must not begin with "&". For example,
		// "idUsuario=1" asks for user 1.
		return RestClient.getHttpConnection(context.getString(ip) + "/" + pairs + "&i=x&t=tok-ana", RestClient.RequestMethod.GET, null);
	}

	/** Ana's own data on the server, as a login gives it. */
	private String anaOnServer() throws Exception {
		// A fresh login POST with the token returns the user's current server record, including
		// usuariosBloqueados.
		return RestClient.getHttpConnection(context.getString(R.string.ip_logLC), RestClient.RequestMethod.POST, new JSONObject().put("tokenLC", "tok-ana"));
	}

	private void setStatus(String status) {
		profile.findViewById(R.id.userProfileState).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(status);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The profile's edit button opens the form; the first name and one other field are typed and sent. */
	private void edit(String firstName, int field, String text) {
		profile.findViewById(R.id.editUserProfile).performClick();
		// The profile is paused while the form runs and resumed only once the form is finishing,
		// as on returning to it. The assertions after edit() read the profile as it is after that
		// resume.
		controller.pause();
		LiveClubsRegisterActivity form = Robolectric.buildActivity(LiveClubsRegisterActivity.class, waitForStarted(LiveClubsRegisterActivity.class)).setup().get();
		((TextView) form.findViewById(R.id.first_name)).setText(firstName);
		((TextView) form.findViewById(field)).setText(text);
		form.findViewById(R.id.submit).performClick();
		idleUntil(() -> form.isFinishing());
		controller.resume();
	}

	@Test
	public void ownProfileShowsHerAndChangesTheStatus() throws Exception {
		openOwnProfile();
		assertEquals("Ana García", text(R.id.userProfileName));
		assertEquals("¡Hoy salimos!", text(R.id.userProfileState));
		assertEquals(2, ((AdapterView<?>) profile.findViewById(R.id.profileFriendsList)).getAdapter().getCount());
		AdapterView<?> favs = (AdapterView<?>) profile.findViewById(R.id.profileFavsList);
		assertEquals("Copas del Sol", favs.getAdapter().getItem(0).toString());
		// An empty status is refused locally with status_error, and so is a 76-character one,
		// built from 76 NUL chars each turned into 'a'.
		setStatus("");
		assertEquals(context.getString(R.string.status_error), ShadowToast.getTextOfLatestToast());
		setStatus(new String(new char[76]).replace('\0', 'a'));
		assertEquals(context.getString(R.string.status_error), ShadowToast.getTextOfLatestToast());
		// The dialog from the last refused entry is dismissed before the next setStatus() opens a
		// new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		setStatus("Esta noche, jazz");
		assertEquals("Esta noche, jazz", text(R.id.userProfileState));
		// The status is saved asynchronously, so user 1's record is polled until it carries the
		// new text.
		idleUntil(() -> server(R.string.ip_user_by_id, "idUsuario=1").contains("\"estado\":\"Esta noche, jazz\""));
	}

	@Test
	public void editedNameAndBirthdayAreSavedAndShown() throws Exception {
		openOwnProfile();
		edit("Anabel", R.id.birth_text, "1/2/1989");
		// The shown name joins the new first name with the surname already stored.
		assertEquals("Anabel García", text(R.id.userProfileName));
		assertEquals("1/2/1989", UserFactory.getUser().getBirthday());
		String saved = server(R.string.ip_user_by_id, "idUsuario=1");
		assertTrue(saved, saved.contains("\"userName\":\"Anabel García\"") && saved.contains("\"fechaNac\":\"1/2/1989\""));
	}

	@Test
	public void anEmptyFirstNameKeepsTheStoredOneInTheUserName() throws Exception {
		openOwnProfile();
		// The first name is left blank and only the surname changes, so the stored first name must
		// still lead the saved userName.
		edit("", R.id.sur_name, "Ortega");
		assertEquals("Ana Ortega", text(R.id.userProfileName));
		assertTrue(server(R.string.ip_user_by_id, "idUsuario=1").contains("\"userName\":\"Ana Ortega\""));
	}

	@Test
	public void friendFromTheStripShowsFriendsAndFavouritesAndCanBeDeleted() throws Exception {
		openOwnProfile();
		((AdapterView<?>) profile.findViewById(R.id.profileSlideFriendsList)).performItemClick(null, 0, 0);
		open(waitForStarted(LiveClubsProfileActivity.class));
		assertEquals("Bruno Martín", text(R.id.userProfileName));
		waitForText(R.id.linearFriendsText, context.getString(R.string.friend_added) + " (3)");
		AdapterView<?> favs = (AdapterView<?>) profile.findViewById(R.id.profileFriendFavsList);
		idleUntil(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 3);
		profile.findViewById(R.id.sendMsgProfile).performClick();
		assertEquals("2", waitForStarted(LiveClubsConversationActivity.class).getStringExtra("idFriend"));
		// Deleting needs the confirmation's positive button. After it, the friend count drops from
		// 3 to 2, the invite button comes back and the server reports estadoAmistad 0.
		profile.findViewById(R.id.friendDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForText(R.id.linearFriendsText, context.getString(R.string.friend_added) + " (2)");
		assertEquals(View.VISIBLE, profile.findViewById(R.id.friendProfileInvite).getVisibility());
		assertTrue(server(R.string.ip_user_by_id, "idUsuario=2").contains("\"estadoAmistad\":0"));
	}

	@Test
	public void blockTappedWhileTheFriendsLoadKeepsEachReply() throws Exception {
		openOwnProfile();
		((AdapterView<?>) profile.findViewById(R.id.profileSlideFriendsList)).performItemClick(null, 0, 0);
		Intent bruno = waitForStarted(LiveClubsProfileActivity.class);
		profile = Robolectric.buildActivity(LiveClubsProfileActivity.class, bruno).setup().get();
		// Block is tapped right after setup, while the friends request is still pending. The real
		// one-second sleep lets the server answer both requests before the looper delivers either
		// reply, and both results must then show.
		profile.findViewById(R.id.friendBlock).performClick();
		// Both requests are answered before either reply is read.
		Thread.sleep(1000);
		waitForText(R.id.friendBlock, context.getString(R.string.unblock_user));
		waitForText(R.id.linearFriendsText, context.getString(R.string.friend_added) + " (3)");
	}

	@Test
	public void strangerByIdIsInvitedBlockedAndUnblocked() throws Exception {
		openOwnProfile();
		// A profile that could not load pauses without harm.
		ActivityController<LiveClubsProfileActivity> unknown = Robolectric.buildActivity(LiveClubsProfileActivity.class,
				new Intent(context, LiveClubsProfileActivity.class).putExtra("idUser", "99")).setup();
		idle(300);
		unknown.pause();
		open(new Intent(context, LiveClubsProfileActivity.class).putExtra("idUser", "5"));
		waitForText(R.id.userProfileName, "Elena Ruiz");
		waitForText(R.id.linearFriendsText, context.getString(R.string.friend_added) + " (1)");
		// User 5 is not a friend, so the message button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.sendMsgProfile).getVisibility());
		profile.findViewById(R.id.friendProfileInvite).performClick();
		// An invite shows friend_state_requested, hides the invite button and leaves estadoAmistad
		// 2 on the server.
		waitForToast(R.string.friend_state_requested);
		assertEquals(View.GONE, profile.findViewById(R.id.friendProfileInvite).getVisibility());
		assertTrue(server(R.string.ip_user_by_id, "idUsuario=5").contains("\"estadoAmistad\":2"));
		profile.findViewById(R.id.friendBlock).performClick();
		waitForText(R.id.friendBlock, context.getString(R.string.unblock_user));
		// Each block toggle changes the button's text and the user's usuariosBloqueados list, from
		// ["5"] back to [].
		assertTrue(anaOnServer().contains("\"usuariosBloqueados\":[\"5\"]"));
		profile.findViewById(R.id.friendBlock).performClick();
		waitForText(R.id.friendBlock, context.getString(R.string.block_user));
		assertTrue(anaOnServer().contains("\"usuariosBloqueados\":[]"));
	}
}
