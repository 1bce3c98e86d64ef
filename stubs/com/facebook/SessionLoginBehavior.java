/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
