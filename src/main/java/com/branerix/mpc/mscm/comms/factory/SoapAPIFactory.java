/*
 * Turns the plugin's argument array into one SoapCallUtility.sendRequest call. Only the first
 * element of args is read, and every listed key must be present. A missing key, a wrong type or a
 * malformed URL is logged and gives null instead of a response.
 */
package com.branerix.mpc.mscm.comms.factory;

import android.content.Context;
import android.util.Log;

import com.branerix.mpc.mscm.comms.utility.SoapCallUtility;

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
	
	public static JSONObject doSoapCall (Context context, JSONArray args) {
		SoapCallUtility.MethodType methodType = SoapCallUtility.MethodType.POST;
		
		try {
			URL url = new URL(args.getJSONObject(0).getString("url"));
			String cookies = args.getJSONObject(0).getString("cookies");
			String action = args.getJSONObject(0).getString("action");
			JSONObject header = args.getJSONObject(0).getJSONObject("header");
			String xmlBody = args.getJSONObject(0).getString("xmlBody");
			// Passed unchanged to both the connect and read timeouts, in milliseconds.
			int readWriteTimeout = args.getJSONObject(0).getInt("timeout");
			boolean sslSetting = args.getJSONObject(0).getBoolean("sslSetting");
			// Matching ignores case: "get" selects GET, while any other value, such as "PUT",
			// keeps the POST default set above.
			String methodName = args.getJSONObject(0).getString("method").toUpperCase();
			
			if (methodName.equals(SoapCallUtility.MethodType.GET.toString())) {
				methodType = SoapCallUtility.MethodType.GET;
			}
		
			return SoapCallUtility.sendRequest(context, header, url, methodType, action, xmlBody,
									cookies, readWriteTimeout, sslSetting);
			
		} catch (MalformedURLException e) {
			Log.e(DEBUG_TAG, "MalformedURLException: " + Arrays.toString(e.getStackTrace()));
		} catch (JSONException e) {
			Log.e(DEBUG_TAG, "JSONException: " + Arrays.toString(e.getStackTrace()));
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Exception: " + Arrays.toString(e.getStackTrace()));
		}
		return null;
	}

}
