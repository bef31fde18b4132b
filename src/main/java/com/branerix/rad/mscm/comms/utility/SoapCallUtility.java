/*
 * Sends a request over HttpsURLConnection and packs the reply into a JSON object with success,
 * data and responseCode keys. sendRequest configures the connection with the socket factory,
 * method, headers, cookie and timeouts. It then uses the tenant header to decide whether this is a
 * session call, writes the body for POST and hands off to sendHttpRequest. sendHttpRequest
 * triggers the exchange and reads either the body or the error stream. Session calls store cookies
 * only after the response arrives, while other calls store the cookie before sending, and any
 * exception in either method is logged and yields null.
 */
package com.branerix.rad.mscm.comms.utility;

import android.content.Context;
import android.util.Log;

import com.branerix.mscm.utilities.CookieManagerUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SoapCallUtility {

    private static final String DEBUG_TAG = SoapCallUtility.class.getSimpleName();
    private static final String COOKIE = "Cookie";
    public static final String KEY_INFOR_TENANT = "X-Infor-TenantId";

    /**
     * Platform trust manager resolved once when the class loads; if that lookup fails, class
     * initialization fails with it.
     */
    private static final X509TrustManager DEFAULT_TRUST_MANAGER = getDefaultTrustManager();

    /**
     * Single-element array for SSLContext.init whose three methods forward unchanged to
     * DEFAULT_TRUST_MANAGER, so certificate checks and accepted issuers match the platform
     * default.
     */
    private static final TrustManager[] CUSTOM_TRUST_MANAGER = new TrustManager[]{new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            return DEFAULT_TRUST_MANAGER.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            DEFAULT_TRUST_MANAGER.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            DEFAULT_TRUST_MANAGER.checkServerTrusted(chain, authType);
        }
    }
    };
    
    public static final String SSL_PROTOCOL = "TLSv1.2";

    /**
     * Keys of the result object, read back by SoapCallAsyncTask when it builds the plugin reply.
     */
    public static final String SUCCESS = "success";
    public static final String DATA = "data";
    public static final String RESPONSE_CODE = "responseCode";


    public static JSONObject sendRequest(Context context, JSONObject headers, URL url, MethodType method,
                                         String action, String requestBody, String cookie,
                                         int timeout, boolean sslStatus) {
        try {
            // Only logs the flag; the connection itself is configured by applySSLStatus after
            // opening.
            setSSLStatus(sslStatus);
            // A non-HTTPS URL makes this cast throw ClassCastException, which the generic catch
            // turns into null. openConnection does not connect yet, so the socket factory and
            // request properties can still be set.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            applySSLStatus(urlConnection, sslStatus);
            urlConnection.setRequestMethod(method.toString());
            boolean isSessionCall = false;
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headers.getString(key);
                urlConnection.setRequestProperty(key, value);
            }
            // setRequestProperty replaces earlier values, so a Cookie entry in headers is
            // overwritten by the cookie argument.
            urlConnection.setRequestProperty(COOKIE, cookie);

            // Set timeout if connection fails
            urlConnection.setConnectTimeout(timeout);
            // Both timeouts are in milliseconds; 0 waits indefinitely, and a negative value throws
            // IllegalArgumentException, ending in a null result.
            urlConnection.setReadTimeout(timeout);

            // Check if the MSCM WEB service call is in session
            for (Map.Entry<String, List<String>> entry : urlConnection.getRequestProperties().entrySet()) {
                // Exact, case-sensitive String.equals match. A tenant header with an empty value
                // still leaves isSessionCall false.
                if (entry.getKey().equals(KEY_INFOR_TENANT)) {
                    isSessionCall = entry.getValue().get(0) != null && !entry.getValue().get(0).isEmpty();
                }
            }

            // If it is not a session call save the cookie
            if (!isSessionCall) {
                // Non-session calls store the outgoing cookie before sending; session calls defer
                // this until sendHttpRequest has the response.
                CookieManagerUtility.saveSessionCookies(context, cookie);
            }

            urlConnection.setUseCaches(false);

            // A GET has no body, as writing one would send it as a POST
            if (method == MethodType.POST) {
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // getBytes uses the platform default charset. getOutputStream connects, so every
                // request setting must already be applied by this point.
                wr.write(requestBody.getBytes());
                wr.flush();
                wr.close();
            }

            // Set the status and content of the response
            return sendHttpRequest(context, urlConnection, cookie, isSessionCall);
        } catch (SocketTimeoutException e) {
            Log.e(DEBUG_TAG, "SocketTimeoutException: " + Arrays.toString(e.getStackTrace()));
        } catch (SSLException e) {
            Log.e(DEBUG_TAG, "SSLException: " + Arrays.toString(e.getStackTrace()));
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "IOException: " + Arrays.toString(e.getStackTrace()));
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Exception: " + Arrays.toString(e.getStackTrace()));
        }
    return null;
    }

    public static JSONObject sendHttpRequest(Context context, HttpsURLConnection urlConnection,
                                              String cookie, boolean isSessionCall) {
        int responseCode;
        List<String> responseCookie;
        JSONObject result = new JSONObject();
        try {
            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives; a GET is first connected here.
            responseCode = urlConnection.getResponseCode();

            // Storing cookies only after getResponseCode means this response's Set-Cookie headers
            // can be read; that list may be null when the server sends none.
            if (isSessionCall) {
                responseCookie = urlConnection.getHeaderFields().get("Set-Cookie");
                CookieManagerUtility.saveSessionCookies(context, cookie);
                CookieManagerUtility.updateSessionCookies(responseCookie);
            }
            // Only 200 counts as success, so a 201 or 204 takes the else branch and reads the
            // error stream, which may be null and then gives an empty data string.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String response = convertStreamToString(urlConnection.getInputStream());
                result.put(SUCCESS, true);
                result.put(DATA, response);
            } else {
                String response = convertStreamToString(urlConnection.getErrorStream());
                result.put(SUCCESS, false);
                result.put(DATA, response);
            }
            result.put(RESPONSE_CODE, responseCode);
            return result;
        } catch (ProtocolException e) {
            Log.e(DEBUG_TAG, "ProtocolException: " + Arrays.toString(e.getStackTrace()));
        } catch (SSLException e) {
            Log.e(DEBUG_TAG, "SSLException=" + Arrays.toString(e.getStackTrace()));
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "IOException: " + Arrays.toString(e.getStackTrace()));
        } catch (JSONException e) {
            Log.e(DEBUG_TAG, "JSONException: " + Arrays.toString(e.getStackTrace()));
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Exception: " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    private static String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        // The \A delimiter matches only at the start of input, so the whole stream is one token;
        // an empty stream has no token and gives "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                // Delegates to the platform default verifier, so host names are checked as on an
                // unmodified connection.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        };
    }

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store; the first
            // manager returned is cast to X509TrustManager.
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setSSLStatus(boolean sslSettingState) throws NoSuchAlgorithmException, KeyManagementException {
        if (sslSettingState) {
            Log.v(DEBUG_TAG, "SSL checking is ON");
        } else {
            Log.v(DEBUG_TAG, "SSL checking is OFF");
        }

    }

    private static void applySSLStatus(HttpsURLConnection urlConnection, boolean sslSettingState)
            throws NoSuchAlgorithmException, KeyManagementException {
        // With the flag on, the connection keeps its default socket factory and verifier. With it
        // off, a new TLSv1.2 context is built on every call around CUSTOM_TRUST_MANAGER, together
        // with the delegating verifier.
        if (!sslSettingState) {
            SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            sslContext.init(null, CUSTOM_TRUST_MANAGER, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setHostnameVerifier(getHostnameVerifier());
        }
    }

    /**
     * Each constant's text equals its name; it is sent as the HTTP method and compared with the
     * upper-cased method argument in SoapAPIFactory.
     */
    public enum MethodType {
        POST("POST"),
        GET("GET");

        private final String text;

        MethodType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
