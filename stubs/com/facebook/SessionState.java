/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
