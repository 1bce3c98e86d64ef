/*
 * Stand-in for the Facebook Android SDK 3.x, which no registry here serves: just the members
 * this app calls, no network. The app reads nothing from a response.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
