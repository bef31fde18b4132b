/*
 * Robolectric tests that launch MainActivity through CordovaHost and check three things: the page
 * it loads, that ClientAuthenticatorPlugin is registered, and that logout finishes the activity
 * while login does not.
 */
package com.branerix.mpc.mscm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.mscm.ClientAuthenticatorPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsTheLaunchUrlAndRegistersThePlugin() throws Exception {
		CordovaHost host = new CordovaHost();

		assertEquals("file:///android_asset/www/index.html", host.appView.getUrl());
		assertTrue(host.appView.getPluginManager().getPlugin("ClientAuthenticatorPlugin") instanceof ClientAuthenticatorPlugin);
	}

	@Test
	public void logoutClosesTheActivityAndOtherActionsDoNot() throws Exception {
		CordovaHost host = new CordovaHost();

		// exec idles the main looper, so whatever the action runs there is done before isFinishing
		// is read.
		host.exec("ClientAuthenticatorPlugin", "login", "[]");
		assertFalse(host.activity.isFinishing());

		host.exec("ClientAuthenticatorPlugin", "logout", "[]");
		assertTrue(host.activity.isFinishing());
	}
}
