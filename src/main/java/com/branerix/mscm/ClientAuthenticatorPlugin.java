package com.branerix.mscm;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ClientAuthenticatorPlugin extends CordovaPlugin {

	private static final String TAG = "ClientAuthenticatorPlugin Plugin";
	
	private CordovaInterface mCordova = null;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(TAG, "Init ClientAuthenticatorPlugin");
		mCordova = cordova;
	}
	
	/**
	 * Answers logout with success; any other action returns false, which Cordova reports as
	 * an invalid action.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		if (action.equals("logout")) {
			//to logout we just close the activity
			Log.v("ClientAuthenticatorPlugin", "Logout plugin");
			// Finishing the activity is the whole logout; nothing else is cleared here.
			mCordova.getActivity().finish();
			callbackContext.success();
			return true;
		}
		
		return false;
	}

}
