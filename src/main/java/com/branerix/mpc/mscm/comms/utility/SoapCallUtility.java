/*
 * Performs one HTTPS request and packs its outcome into a JSON object with success, data and
 * responseCode keys, which SoapCallAsyncTask reads. sendRequest applies the SSL setting and sets
 * headers, cookies and timeouts. It uses the tenant header to decide when cookies are saved and
 * writes the body for POST. It then hands the connection to sendHttpRequest, which reads the
 * status and body. Both methods log any exception and return null. A false SSL setting replaces
 * process-wide HttpsURLConnection defaults, so later connections use them too.
 */
package com.branerix.mpc.mscm.comms.utility;

import android.content.Context;
import android.util.Log;

import com.branerix.mscm.utilities.CookieManagerUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class SoapCallUtility {
	
	private static final String DEBUG_TAG = SoapCallUtility.class.getSimpleName();	
	public static final String SUCCESS = "success";
	public static final String DATA = "data";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String SSL_PROTOCOL = "TLSv1.2";
	public static final String KEY_INFOR_TENANT = "X-Infor-TenantId";
	private static final String COOKIE = "Cookie";
	/**
	 * Captured when the class loads, before setSSLStatus can replace the default. This lets the
	 * wrapper from getHostnameVerifier delegate to the platform verifier rather than to itself.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public enum MethodType {
	    POST ("POST"),
	    GET ("GET");
	    
	    private final String text;

	    MethodType(String value) {
	        this.text = value;
	    }

	    @Override
	    public String toString() {
	        return this.text;
	    }
	}
	
	public static JSONObject sendRequest(Context context, JSONObject header, URL url, MethodType methodType, String action, String xmlBody, 
										String cookies, int readWriteTimeout, boolean sslSetting) {
		try {			

			setSSLStatus(sslSetting);
			// The cast accepts only https URLs. Any other scheme throws ClassCastException, which
			// the generic catch logs before returning null.
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod(methodType.toString());
			
			//initialize headers
			for (Iterator<String> iter = header.keys(); iter.hasNext();) {
				String key = iter.next();
				con.setRequestProperty(key,  header.getString(key));
			}
				
			// Set after the header loop, so it replaces any Cookie value supplied in header.
			con.setRequestProperty(COOKIE, cookies);

			con.setConnectTimeout(readWriteTimeout);
			con.setReadTimeout(readWriteTimeout);

			//check whether tenant id is a part of header
			boolean isTenantIdExist = false;
			// Inspects the headers actually set on the connection. The key must match exactly, and
			// a tenant header whose first value is empty counts as absent.
			for (Map.Entry<String, List<String>> entry : con.getRequestProperties().entrySet()) {
				if (entry.getKey().equals(KEY_INFOR_TENANT)) {
					if (entry.getValue().get(0) != null && 
							!entry.getValue().get(0).isEmpty()) {
						isTenantIdExist = true;
					}
				}
			}
						
			// Without a tenant id, the caller's cookies are saved before the request. With one,
			// sendHttpRequest saves them after the response and also passes on the server's
			// Set-Cookie values.
			if (!isTenantIdExist) {
				CookieManagerUtility.saveSessionCookies(context, cookies);
			}
			
			con.setUseCaches(false);

			// Send request; a GET has no body, as writing one would send it as a POST.
			if (methodType == MethodType.POST) {
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(xmlBody.getBytes());
				wr.flush();
				wr.close();
			}

			// For GET nothing has been sent yet; the getResponseCode call in sendHttpRequest opens
			// the exchange.
			return sendHttpRequest(context, con, cookies, isTenantIdExist);
			
	 	} catch (SocketTimeoutException e) {
			Log.e(DEBUG_TAG, "SocketTimeoutException: "+Arrays.toString(e.getStackTrace()));	
		} catch (SSLException e) {
			Log.e(DEBUG_TAG, "SSLException: "+Arrays.toString(e.getStackTrace()));	
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "IOException: "+Arrays.toString(e.getStackTrace()));	
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Exception: "+Arrays.toString(e.getStackTrace()));	
		}
		return null;
	}


	public static JSONObject sendHttpRequest(Context context, HttpsURLConnection con, String cookies, 
												boolean isTenantIdExist) {
		JSONObject jsonObj = new JSONObject();
		
		try {
			// Sends the request if it has not gone yet and blocks until the status line arrives or
			// the read timeout expires.
			int responseCode = con.getResponseCode();
			
			if (isTenantIdExist) {
				// Null when the response sets no cookies; the list is passed on unchanged.
				List<String> cookiesHeader = con.getHeaderFields().get("Set-Cookie");
				CookieManagerUtility.saveSessionCookies(context, cookies);
				CookieManagerUtility.updateSessionCookies(cookiesHeader);
			}

			
			String result = "";
			// Only exactly 200 counts as success. A 201, for example, is read from the error
			// stream and returned with success false.
			if(responseCode == HttpURLConnection.HTTP_OK) {//check HTTP status 
				InputStream input = con.getInputStream();
				result = convertStreamToString(input);
				jsonObj.put(SUCCESS, true);
				jsonObj.put(DATA, result);
			} else {
				// This is null when the server sent no body, which gives an empty result.
				InputStream input = con.getErrorStream();
				result = convertStreamToString(input);
				jsonObj.put(SUCCESS, false);
				jsonObj.put(DATA, result);		
			}
			jsonObj.put(RESPONSE_CODE, responseCode);		

			return jsonObj;
			
		} catch (ProtocolException e) {
			Log.e(DEBUG_TAG, "ProtocolException: "+Arrays.toString(e.getStackTrace()));		
		} catch (SSLException e) {
			Log.e(DEBUG_TAG, "SSLException="+Arrays.toString(e.getStackTrace()));		
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "IOException: "+Arrays.toString(e.getStackTrace()));		
		} catch (JSONException e) {
			Log.e(DEBUG_TAG, "JSONException: "+Arrays.toString(e.getStackTrace()));		
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Exception: "+Arrays.toString(e.getStackTrace()));		
		}
		
		// Reached after any caught exception, so the caller gets null rather than a partial
		// object.
		return null;
    }

	/**
	 * "\\A" matches only at the start of input, so one next() returns the whole stream; an empty
	 * stream or none gives "".
	 */
	private static String convertStreamToString(InputStream is) {
		if (is == null) {
			return "";
		}
	    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}

	private static HostnameVerifier getHostnameVerifier() {
		return new HostnameVerifier() {
	        @Override
	        public boolean verify(String hostname, SSLSession session) {
	            return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
	        }
	    };
	}
		    
    /**
     * With sslSetting true nothing changes, so a default installed by an earlier false call stays
     * in effect. With false, a new TLSv1.2 context and the delegating verifier become the defaults
     * for every later HttpsURLConnection.
     */
    private static void setSSLStatus(boolean sslSetting)
			throws NoSuchAlgorithmException, KeyManagementException {
		if(sslSetting) {//certificate checking stays enabled
			Log.v(DEBUG_TAG, "SSL checking is ON");
		} else {
			Log.v(DEBUG_TAG, "SSL checking is OFF");
			// Install the platform's default trust managers
			SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);	
			sslContext.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier( getHostnameVerifier());
		}

	}

}
