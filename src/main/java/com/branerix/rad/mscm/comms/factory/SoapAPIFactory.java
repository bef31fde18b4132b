/*
 * Unpacks the first object of a Cordova argument array into request settings and passes them to
 * SoapCallUtility.sendRequest, returning its JSON result. A missing key, a wrongly typed value or
 * a malformed URL is logged and yields null instead of a result, so the caller must handle null.
 */
package com.branerix.rad.mscm.comms.factory;

import android.content.Context;
import android.util.Log;

import com.branerix.rad.mscm.comms.utility.SoapCallUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoapAPIFactory {

    private static final String DEBUG_TAG = SoapAPIFactory.class.getSimpleName();

    private SoapAPIFactory() {
    }

    public static JSONObject doSoapCall(Context context, final JSONArray params) {

        SoapCallUtility.MethodType method = SoapCallUtility.MethodType.POST;

        try {
            // Every key read below is required: getString, getJSONObject, getInt and getBoolean
            // throw JSONException when it is absent, so one missing field aborts the whole call.
            URL url = new URL(params.getJSONObject(0).getString("url"));
            String cookies = params.getJSONObject(0).getString("cookies");
            String action = params.getJSONObject(0).getString("action");
            JSONObject headers = params.getJSONObject(0).getJSONObject("header");
            String xmlBody = params.getJSONObject(0).getString("xmlBody");
            int timeout = params.getJSONObject(0).getInt("timeout");
            boolean sslSettingState = params.getJSONObject(0).getBoolean("sslSetting");
            // Upper-casing makes the match case-insensitive: "get" selects GET, while any other
            // value, such as "PUT" or "delete", falls back to POST.
            String methodName = params.getJSONObject(0).getString("method").toUpperCase();
            if (methodName.equals(SoapCallUtility.MethodType.GET.toString())) {
                method = SoapCallUtility.MethodType.GET;
            } else {
                method = SoapCallUtility.MethodType.POST;
            }

            return SoapCallUtility.sendRequest(context, headers, url, method, action, xmlBody, cookies, timeout, sslSettingState);
        } catch (MalformedURLException e) {
            Log.e(DEBUG_TAG, "MalformedURLException: "+Arrays.toString(e.getStackTrace()));
        } catch (JSONException e) {
            Log.e(DEBUG_TAG, "JSONException: "+Arrays.toString(e.getStackTrace()));
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Exception: "+Arrays.toString(e.getStackTrace()));
        }
        return null;
    }
}
