/*
 * Stand-in for the Crittercism crash-report SDK (not served): the members the app calls, sending
 * nothing.
 */
package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

public final class Crittercism {

	private Crittercism() {
	}

	public static void init(Context context, String appId, JSONObject config) {
	}

	public static void setUsername(String username) {
	}

	public static void leaveBreadcrumb(String breadcrumb) {
	}
}
