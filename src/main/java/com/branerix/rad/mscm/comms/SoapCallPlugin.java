/*
 * Cordova plug-in that accepts only the doSoapCall action and starts a SoapCallAsyncTask with the
 * activity, the arguments and the callback, so execute returns before any answer exists.
 */
package com.branerix.rad.mscm.comms;

import com.branerix.rad.mscm.comms.asynctask.SoapCallAsyncTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Feature RadSoapCall: runs JavaScript's doSoapCall through the RAD SOAP stack.
 */
public class SoapCallPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Returning false makes Cordova report the action as invalid.
        if (!action.equals("doSoapCall")) {
            return false;
        }
        new SoapCallAsyncTask(cordova.getActivity(), args, callbackContext).execute();
        return true;
    }
}
