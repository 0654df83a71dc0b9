/*
 * Stand-in for comScore's comScore class, written from this project's callers (TelvaApplication,
 * MainActivity). Not the library's code. It measures nothing and sends nothing.
 */
package com.comscore.analytics;

import android.content.Context;

public final class comScore {

	private comScore() {
	}

	public static void setAppContext(Context context) {
	}

	public static void onEnterForeground() {
	}

	public static void onExitForeground() {
	}
}
