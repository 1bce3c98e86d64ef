/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network. Opening a session signs in the account of account.json (see
 * Request) at once and grants every permission asked.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	/**
	 * None when the app starts; closeAndClearTokenInformation clears it again.
	 */
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * There is no login screen to choose.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored and a session is always opened. The SDK instead returns null when no
	 * token is cached and no login UI is allowed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		activeSession.openForRead(new OpenRequest(activity).setCallback(callback));
		return activeSession;
	}

	public final void openForRead(OpenRequest openRequest) {
		callback = openRequest.callback;
		permissions.addAll(openRequest.permissions);
		report(SessionState.OPENED);
	}

	/**
	 * Does not check that the session is open, unlike the SDK, which throws
	 * UnsupportedOperationException when it is not.
	 */
	public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		permissions.addAll(newPermissionsRequest.permissions);
		report(SessionState.OPENED_TOKEN_UPDATED);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		permissions.addAll(newPermissionsRequest.permissions);
		report(SessionState.OPENED_TOKEN_UPDATED);
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final List<String> getPermissions() {
		return permissions;
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		permissions.clear();
		if (activeSession == this) {
			activeSession = null;
		}
	}

	/**
	 * No login activity is ever started, so no result is for the session.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Sets the new state and tells the callback on the main thread, as after a login.
	 */
	private void report(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
