/*
 * Runs a SOAP request off the UI thread for a Cordova plugin call and reports the result back to
 * JavaScript. doInBackground passes the constructor's args to SoapAPIFactory.doSoapCall.
 * onPostExecute then runs on the UI thread and repacks the returned success flag, data and
 * response code, together with the cookies currently in CookieManagerUtility, into a new object
 * for the callback.
 */
package com.branerix.mpc.mscm.comms.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.branerix.mpc.mscm.comms.factory.SoapAPIFactory;
import com.branerix.mpc.mscm.comms.utility.SoapCallUtility;
import com.branerix.mscm.utilities.CookieManagerUtility;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoapCallAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
	
	private static final String DEBUG_TAG = SoapCallAsyncTask.class.getSimpleName();
	private static final String RESULT = "result";
	private static final String COOKIES = "cookies";
	private static final String RESPONSE_CODE = "responseCode";
	
	 private JSONArray args;
	 private CallbackContext callbackContext;
	 private Context context;

    /**
     * Constructor.
     * @param context             context used for the request and the cookie store.
     * @param inArgs              JSONArray of arguments for the plugin.
     * @param inCallbackContext   callbackContext used when calling back into JavaScript.
     */
    public SoapCallAsyncTask(Context context,JSONArray inArgs, CallbackContext inCallbackContext) {
        this.args = inArgs;
        this.callbackContext = inCallbackContext; 
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
    	return SoapAPIFactory.doSoapCall(context, args);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
    	// Read after the request has finished, so any change made to the cookie store during the
    	// call is included.
    	String cookie = CookieManagerUtility.getCookies(context);
    	try {
    			boolean isSuccess = response.getBoolean(SoapCallUtility.SUCCESS);
    			String result = response.getString(SoapCallUtility.DATA);
    			int responseCode = response.getInt(SoapCallUtility.RESPONSE_CODE);
    			
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put(RESULT, result);
    			jsonObj.put(COOKIES, cookie);
    			jsonObj.put(RESPONSE_CODE, responseCode);		
    			// Only the success flag decides between success and error. Both carry the same
    			// fields, so a non-200 reply still reaches JavaScript with its body and code.
    			if (isSuccess) {
    				callbackContext.success(jsonObj);
    			} else {
    				callbackContext.error(jsonObj);
    			}
    			return;	
    		}catch (JSONException e) {
    			Log.e(DEBUG_TAG, "JSONException: "+Arrays.toString(e.getStackTrace()));
    	} catch (Exception e) {
    			Log.e(DEBUG_TAG, "Exception: "+Arrays.toString(e.getStackTrace()));
	    }
    	// Reached only when building the reply throws. This includes a null response from
    	// doSoapCall, where getBoolean raises a NullPointerException caught above; JavaScript then
    	// gets an error with an empty object.
    	callbackContext.error(new JSONObject());
    	
    }
  
}
