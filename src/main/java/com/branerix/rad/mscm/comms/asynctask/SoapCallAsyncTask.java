/*
 * Runs one SOAP request off the UI thread for a Cordova plugin call and reports the outcome
 * through the CallbackContext. The constructor stores the JSON arguments. doInBackground hands
 * them to SoapAPIFactory. onPostExecute reshapes the returned object into result, cookies and
 * responseCode keys, then picks success or error. Values passed to execute are ignored, so only
 * the constructor's args reach the request.
 */
package com.branerix.rad.mscm.comms.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.branerix.mscm.utilities.CookieManagerUtility;
import com.branerix.rad.mscm.comms.factory.SoapAPIFactory;
import com.branerix.rad.mscm.comms.utility.SoapCallUtility;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoapCallAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private static final String RESULT = "result";
    private static final String COOKIES = "cookies";
    private static final String RESPONSE_CODE = "responseCode";

    private static final String DEBUG_TAG = SoapCallAsyncTask.class.getSimpleName();

    private Context context;
    private JSONArray args;
    private CallbackContext callbackContext;

    public SoapCallAsyncTask(Context context, JSONArray args, CallbackContext callbackContext) {
        this.args = args;
        this.callbackContext = callbackContext;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        // May return null when argument parsing or the request fails; onPostExecute turns that
        // into an empty error reply.
        return SoapAPIFactory.doSoapCall(context,args);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Read from the cookie store on the UI thread after the request has finished, not taken
        // from the result object.
        String cookies = CookieManagerUtility.getCookies(context);
        try {
            boolean success = result.getBoolean(SoapCallUtility.SUCCESS);
            String data = result.getString(SoapCallUtility.DATA);
            int responseCode = result.getInt(SoapCallUtility.RESPONSE_CODE);

            final JSONObject responseJSON = new JSONObject();
            responseJSON.put(RESULT, data);
            responseJSON.put(COOKIES, cookies);
            responseJSON.put(RESPONSE_CODE, responseCode);

            if (success) {
                callbackContext.success(responseJSON);
            } else {
                callbackContext.error(responseJSON);
            }
            // Returning here skips the fallback below; without it a parsed reply would also fire a
            // second, empty error callback.
            return;

        } catch (JSONException e) {
            Log.e(DEBUG_TAG, "JSONException: " + Arrays.toString(e.getStackTrace()));
        } catch (Exception e) {
            // Also catches the NullPointerException raised when doInBackground produced a null
            // result.
            Log.e(DEBUG_TAG, "Exception: " + Arrays.toString(e.getStackTrace()));
        }

        callbackContext.error(new JSONObject());
    }

}
