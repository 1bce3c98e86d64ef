/*
 * Tests each way into the app from the login screen: mail and password, password reminder,
 * Facebook sign-in, registration and linking a Facebook id to an account. openLogin() must run
 * first, since every helper reads the login field. facebookAccount() points the system property
 * "facebook.account" at a temporary JSON account file, and the @After method clears it so the next
 * test uses the default account. Results are checked through the activities started, the toasts
 * shown, UserFactory's user and direct server requests.
 */
package com.ralvetia.liveclubs.core.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.ServerTest;
import com.ralvetia.liveclubs.beta.LiveClubsTutorialActivity;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.utils.RestClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 6: the ways in from the login screen. */
public class LiveClubsLoginActivityTest extends ServerTest {

	/**
	 * Set only by openLogin(). Each test reassigns it, so no screen carries over from one test to
	 * the next.
	 */
	private LiveClubsLoginActivity login;

	private void openLogin() {
		login = Robolectric.buildActivity(LiveClubsLoginActivity.class, new Intent(context, LiveClubsLoginActivity.class)).setup().get();
	}

	/** Types the e-mail and password on the login form and sends them. */
	private void logIn(String mail, String password) {
		// log_in is tapped first to bring up the form, then the fields are filled and init_login
		// sends them. Checks that run before sending show their toast at once.
		login.findViewById(R.id.log_in).performClick();
		((TextView) login.findViewById(R.id.email_field)).setText(mail);
		((TextView) login.findViewById(R.id.pass_field)).setText(password);
		login.findViewById(R.id.init_login).performClick();
	}

	private void waitForToast(int text) {
		idleUntil(() -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Builds the activity that the app started, with the intent it used. */
	private <T extends Activity> T follow(Class<T> cls) {
		// Blocks until the app has started cls, then builds that activity from the started intent
		// so its extras are the real ones.
		return Robolectric.buildActivity(cls, waitForStarted(cls)).setup().get();
	}

	/** Waits for the app's question and answers OK. */
	private void confirm(int question) {
		// Waits for any alert, fails if its message is not the expected question, then presses the
		// positive button.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(context.getString(question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Makes the Facebook stand-in sign in another account, with no friends (and no birthday for null). */
	private void facebookAccount(String id, String mail, String birthday) throws Exception {
		File account = File.createTempFile("account", ".json");
		account.deleteOnExit();
		// With a null birthday the "birthday" key is left out of the JSON entirely, not written as
		// null. The friends array is always empty.
		Files.write(account.toPath(), ("{\"id\": \"" + id + "\", \"name\": \"Ana García\", \"first_name\": \"Ana\", \"last_name\": \"García\", "
				+ "\"gender\": \"female\", " + (birthday == null ? "" : "\"birthday\": \"" + birthday + "\", ") + "\"email\": \"" + mail
				+ "\", \"friends\": []}").getBytes("UTF-8"));
		System.setProperty("facebook.account", account.getPath());
	}

	@After
	public void ownFacebookAccount() {
		System.clearProperty("facebook.account");
	}

	/** What the server tells Bruno about the user of that id. */
	private String userSeenByBruno(String id) throws Exception {
		// A GET made as user 2's token, so the reply shows what another user sees of the given id,
		// including its facebookId.
		return RestClient.getHttpConnection(context.getString(R.string.ip_user_by_id) + "/idUsuario=" + id + "&i=x&t=tok-bruno", RestClient.RequestMethod.GET, null);
	}

	@Test
	public void mailAndPasswordReachTheMapThroughTheSplash() {
		openLogin();
		logIn("bruno@example.com", "bruno2012");
		follow(LiveClubsSplashScreen.class);
		waitForStarted(LiveClubsMapActivity.class);
		assertEquals("2", UserFactory.getUser().getIdLC());
	}

	@Test
	public void wrongShortOrMissingValuesShowTheirMessages() {
		openLogin();
		// A wrong password is only rejected by the server, so the error toast arrives later and is
		// waited for.
		logIn("bruno@example.com", "bruno2013");
		waitForToast(R.string.error);
		// A password too short and an empty mail are refused before anything is sent, so their
		// toasts are checked right away without waiting.
		logIn("bruno@example.com", "bruno");
		assertEquals(context.getString(R.string.pw_small), ShadowToast.getTextOfLatestToast());
		logIn("", "bruno2012");
		assertEquals(context.getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordIsSentOnlyForAKnownMail() {
		openLogin();
		// The same dialog flow runs twice. The first mail is expected to get password_sent and the
		// second request_null.
		for (String mail : new String[] { "carla@example.com", "nadie@example.com" }) {
			login.findViewById(R.id.forgot).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((TextView) dialog.findViewById(R.id.codeEdit)).setText(mail);
			dialog.findViewById(R.id.codeButton).performClick();
			waitForToast(mail.startsWith("carla") ? R.string.password_sent : R.string.request_null);
		}
	}

	@Test
	public void unknownFacebookAccountRegistersAndNotifiesItsFriends() throws Exception {
		openLogin();
		// No account file is set, so the default Facebook account is used. It is not yet
		// registered, so the register form opens with its hints filled from that account.
		login.findViewById(R.id.fb_sign_in).performClick();
		LiveClubsRegisterActivity form = follow(LiveClubsRegisterActivity.class);
		assertEquals("Lucía", ((TextView) form.findViewById(R.id.first_name)).getHint().toString());
		assertEquals("14/03/1991", ((TextView) form.findViewById(R.id.birth_text)).getHint().toString());
		form.findViewById(R.id.submit).performClick();
		follow(LiveClubsSplashScreen.class);
		LiveClubsTutorialActivity tutorial = follow(LiveClubsTutorialActivity.class);
		// The number of taps comes from the tutorial_pages array, so the test follows any change
		// in the page count.
		for (int page = 0; page < context.getResources().getStringArray(R.array.tutorial_pages).length; page++) {
			tutorial.findViewById(R.id.tutorialNext).performClick();
		}
		waitForStarted(LiveClubsMapActivity.class);
		assertEquals("Lucía Fernández", UserFactory.getUser().getUsername());
		// Bruno (Facebook id 100002) is one of her Facebook friends: his news tell him she came.
		String news = RestClient.getHttpConnection(context.getString(R.string.ip_get_news)
				+ "/i=x&t=tok-bruno&limit=9&afterIdUser=-1&afterIdLC=-1&idCiudad=1", RestClient.RequestMethod.GET, null);
		assertTrue(news.contains("\"tipo\":6,\"idPrincipal\":\"" + UserFactory.getUser().getIdLC()));
	}

	@Test
	public void facebookAccountWithoutBirthdaySendsNoPlaceholders() throws Exception {
		// The reading of the Facebook user stops at the missing birthday, before the e-mail.
		facebookAccount("100010", "ines@example.com", null);
		openLogin();
		login.findViewById(R.id.fb_sign_in).performClick();
		LiveClubsRegisterActivity form = follow(LiveClubsRegisterActivity.class);
		// Both hints are null, which shows that neither the birthday nor the mail reached the
		// form.
		assertNull(((TextView) form.findViewById(R.id.birth_text)).getHint());
		assertNull(((TextView) form.findViewById(R.id.email_text)).getHint());
		form.findViewById(R.id.submit).performClick();
		// Nothing is sent, so nobody is registered.
		waitForToast(R.string.error);
		// No activity was started after the error, so the failed registration left the login path
		// where it was.
		assertNull(nextStarted());
	}

	@Test
	public void blankRegistrationSendsWhatWasTyped() {
		// The cities to choose from come with the login reply.
		openLogin();
		login.findViewById(R.id.fb_sign_in).performClick();
		waitForStarted(LiveClubsRegisterActivity.class);
		// The form is built without the started intent, so it has no extras and every value it
		// sends is one typed here.
		LiveClubsRegisterActivity form = Robolectric.buildActivity(LiveClubsRegisterActivity.class).setup().get();
		((TextView) form.findViewById(R.id.first_name)).setText("Marta");
		((TextView) form.findViewById(R.id.sur_name)).setText("Ruiz");
		((TextView) form.findViewById(R.id.email_text)).setText("marta@example.com");
		((TextView) form.findViewById(R.id.birth_text)).setText("02/05/1990");
		form.findViewById(R.id.submit).performClick();
		waitForStarted(LiveClubsSplashScreen.class);
		assertEquals("Marta Ruiz", UserFactory.getUser().getUsername());
		assertEquals("marta@example.com", UserFactory.getUser().getEmail());
	}

	@Test
	public void knownFacebookIdLogsStraightIn() throws Exception {
		// Id 100002 already belongs to user 2, so the app goes straight to the splash screen with
		// no form or question.
		facebookAccount("100002", "bruno@facebook.example", "03/14/1988");
		openLogin();
		login.findViewById(R.id.fb_sign_in).performClick();
		follow(LiveClubsSplashScreen.class);
		waitForStarted(LiveClubsMapActivity.class);
		assertEquals("2", UserFactory.getUser().getIdLC());
	}

	@Test
	public void facebookMailOfAnAccountLinksBoth() throws Exception {
		// The mail matches user 1's account while the Facebook id is new. The app asks to link the
		// two and then opens the form with the email_found extra.
		facebookAccount("100009", "ana@example.com", "03/14/1988");
		openLogin();
		login.findViewById(R.id.fb_sign_in).performClick();
		confirm(R.string.email_found);
		LiveClubsRegisterActivity form = follow(LiveClubsRegisterActivity.class);
		assertTrue(form.getIntent().getBooleanExtra("email_found", false));
		form.findViewById(R.id.submit).performClick();
		follow(LiveClubsSplashScreen.class);
		waitForStarted(LiveClubsMapActivity.class);
		assertEquals("1", UserFactory.getUser().getIdLC());
		// After the link, user 1's record carries the new Facebook id, and another user can see
		// it.
		assertTrue(userSeenByBruno("1").contains("\"facebookId\":\"100009\""));
	}

	@Test
	public void facebookLinkWithoutAFacebookUserStillLogsIn() {
		// The relative path names no account file, so linking has no Facebook user to use. The
		// login still goes on and shows error_fbid.
		System.setProperty("facebook.account", "missing.json");
		openLogin();
		logIn("ana@example.com", "fiesta2012");
		confirm(R.string.update_fbid);
		waitForStarted(LiveClubsSplashScreen.class);
		assertEquals(context.getString(R.string.error_fbid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailLoginWithoutFacebookIdOffersTheLinkOnce() throws Exception {
		openLogin();
		logIn("ana@example.com", "fiesta2012");
		confirm(R.string.update_fbid);
		waitForStarted(LiveClubsSplashScreen.class);
		assertEquals(context.getString(R.string.success_fbid), ShadowToast.getTextOfLatestToast());
		// The link writes the default account's Facebook id, 100001, to user 1.
		assertTrue(userSeenByBruno("1").contains("\"facebookId\":\"100001\""));
		// Carla has no Facebook id either, but the prompt is not shown again.
		ShadowAlertDialog.reset();
		openLogin();
		logIn("carla@example.com", "carla2012");
		waitForStarted(LiveClubsSplashScreen.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
