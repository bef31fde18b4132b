package com.branerix.mpc.mscm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;

/**
 * MainActivity launched in Robolectric, its plug-ins reached the way Cordova's bridge reaches them.
 */
final class CordovaHost {

	final MainActivity activity;
	final CordovaWebView appView;
	private final NativeToJsMessageQueue queue;

	CordovaHost() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
		// What the loaded page does: it ends Cordova's load timeout, and cordova.js picks a bridge
		// mode (0, no-op, keeps the answers queued for the test to read).
		WebView webView = (WebView) appView.getView();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, appView.getUrl());
		queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(appView);
		queue.setBridgeMode(0);
	}

	void exec(String service, String action, String args) {
		appView.getPluginManager().exec(service, action, "cb", args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the action and waits for its answer: "S01 cb " and the JSON on success, "F09 cb " and
	 * the JSON on error.
	 */
	String call(String service, String action, String args) throws Exception {
		exec(service, action, args);
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			String encoded = queue.popAndEncode(false);
			if (encoded != null) {
				return encoded.substring(encoded.indexOf(' ') + 1);
			}
		}
		throw new AssertionError("No answer from " + service + "." + action);
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
