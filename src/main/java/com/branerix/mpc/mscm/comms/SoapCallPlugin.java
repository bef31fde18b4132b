package com.branerix.mpc.mscm.comms;

import com.branerix.mpc.mscm.comms.asynctask.SoapCallAsyncTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Feature MpcSoapCall: runs JavaScript's doSoapCall through the MPC SOAP stack, which keeps the
 * platform's certificate checks.
 */
public class SoapCallPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (!action.equals("doSoapCall")) {
			return false;
		}
		new SoapCallAsyncTask(cordova.getActivity(), args, callbackContext).execute();
		return true;
	}
}
