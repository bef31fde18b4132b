package com.branerix.mpc.mscm.comms;

import android.app.Activity;
import android.util.Log;

/**
 * Ends the session when its countdown runs out, the way the logout action does: by closing the
 * activity.
 */
public class SessionTimeoutBroadcastUtility {

	private static final String DEBUG_TAG = SessionTimeoutBroadcastUtility.class.getSimpleName();

	private SessionTimeoutBroadcastUtility() {
	}

	public static void endSession(Activity activity) {
		Log.v(DEBUG_TAG, "Session timed out");
		activity.finish();
	}
}
