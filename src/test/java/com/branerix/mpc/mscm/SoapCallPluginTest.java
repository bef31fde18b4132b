/*
 * Each test starts a SoapServiceStub on a free port and a new CordovaHost, sends one JSON argument
 * object to doSoapCall, and splits the answer into its status prefix and JSON. The stub echoes the
 * method, the Cookie header and the root element it received, so assertions see what the client
 * really sent.
 */
package com.branerix.mpc.mscm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.mpc.mscm.comms.utility.SoapCallUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import soapserver.SoapServiceStub;

/**
 * Both SOAP features called through MainActivity's plug-in manager against the stand-in server,
 * whose certificate for localhost the JVM trusts (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class SoapCallPluginTest {

	/**
	 * Both paths come from system properties that the test run must set; the untrusted store holds
	 * a localhost certificate from an issuer the JVM doesn't trust.
	 */
	private static final String KEY_STORE = System.getProperty("stub.keystore");
	private static final String UNTRUSTED_KEY_STORE = System.getProperty("stub.untrustedKeystore");
	/**
	 * The stub's echo for a POST with root GetUser; %s is the Cookie header it received.
	 */
	private static final String ECHO = "<method>POST</method><cookie>%s</cookie><root>GetUser</root>";

	private SoapServiceStub server;
	private CordovaHost host;
	/**
	 * A field, so that radSendsAGetAsAGet can switch the method before calling.
	 */
	private String method = "post";

	@Before
	public void start() throws Exception {
		// Port 0 picks a free port, which call reads back through getPort.
		server = new SoapServiceStub(0, KEY_STORE, "changeit");
		host = new CordovaHost();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	private String call(String feature, String origin, String cookies, String tenant, String body, boolean sslSetting)
			throws Exception {
		JSONObject header = new JSONObject();
		// Without a tenant the header stays empty and the stub sets no cookie.
		if (tenant != null) {
			header.put(SoapCallUtility.KEY_INFOR_TENANT, tenant);
		}
		JSONObject arg = new JSONObject().put("url", origin + ":" + server.getPort() + "/soap").put("cookies", cookies)
				.put("action", "urn:GetUser").put("header", header).put("xmlBody", body).put("timeout", 5000)
				.put("sslSetting", sslSetting).put("method", method);
		return host.call(feature, "doSoapCall", new JSONArray().put(arg).toString());
	}

	private static JSONObject answer(String expectedStatus, String answer) throws Exception {
		// Seven characters such as "S01 cb " hold the status and the callback id; the JSON follows
		// them.
		assertEquals(expectedStatus, answer.substring(0, 7));
		return new JSONObject(answer.substring(7));
	}

	@Test
	public void mpcAnswersTheServersResultWithTheSentCookies() throws Exception {
		JSONObject ok = answer("S01 cb ", call("MpcSoapCall", "https://localhost", "a=1; b=2", null, "<GetUser/>", false));

		assertTrue(ok.getString("result"), ok.getString("result").contains(String.format(ECHO, "a=1; b=2")));
		assertEquals("a=1; b=2", ok.getString("cookies"));
		assertEquals(200, ok.getInt("responseCode"));
	}

	@Test
	public void mpcAnswersErrorWithTheFaultWhenTheBodyIsNotXml() throws Exception {
		JSONObject fault = answer("F09 cb ", call("MpcSoapCall", "https://localhost", "a=1", null, "not xml", false));

		// The stub's parse error comes back as a 500 SOAP Fault, which is passed on as an error
		// result.
		assertTrue(fault.getString("result"), fault.getString("result").contains("<faultstring>Content is not allowed in prolog."));
		assertEquals(500, fault.getInt("responseCode"));
	}

	@Test
	public void mpcAnswersErrorWithTheStatusWhenTheServerSendsNoBody() throws Exception {
		// OneWay makes the stub send 202 with no body, and that is answered as an error.
		JSONObject accepted = answer("F09 cb ", call("MpcSoapCall", "https://localhost", "a=1", null, "<OneWay/>", false));

		assertEquals("", accepted.getString("result"));
		assertEquals(202, accepted.getInt("responseCode"));
	}

	@Test
	public void mpcAnswersEmptyErrorWhenTheCallFails() throws Exception {
		// Plain http to the TLS port fails, and the failure is answered with an empty object.
		assertEquals("F09 cb {}", call("MpcSoapCall", "http://localhost", "a=1", null, "<GetUser/>", false));
	}

	@Test
	public void radRefusesAWrongHostOrAnUntrustedCertificateWhateverTheSslSetting() throws Exception {
		// The localhost certificate reached by address: its name doesn't match.
		assertEquals("F09 cb {}", call("RadSoapCall", "https://127.0.0.1", "a=1", null, "<GetUser/>", false));
		// Setting sslSetting to true doesn't lift the host name check.
		assertEquals("F09 cb {}", call("RadSoapCall", "https://127.0.0.1", "a=1", null, "<GetUser/>", true));

		// A certificate for localhost from an issuer that isn't trusted.
		server.close();
		// The URL takes its port from server at each call, so the new stub's port is used.
		server = new SoapServiceStub(0, UNTRUSTED_KEY_STORE, "changeit");
		assertEquals("F09 cb {}", call("RadSoapCall", "https://localhost", "a=1", null, "<GetUser/>", false));
	}

	@Test
	public void radSendsAGetAsAGet() throws Exception {
		method = "get";
		JSONObject ok = answer("S01 cb ", call("RadSoapCall", "https://localhost", "a=1", null, "<GetUser/>", false));

		assertTrue(ok.getString("result"), ok.getString("result").contains("<method>GET</method>"));
	}

	@Test
	public void tenantCallsAddTheServersSessionCookie() throws Exception {
		// The stub numbers sessions from 1 for each server, and the new cookie is added after the
		// ones sent.
		JSONObject first = answer("S01 cb ", call("RadSoapCall", "https://localhost", "a=1", "t1", "<GetUser/>", false));
		assertEquals("a=1; SESSIONID=t1-1", first.getString("cookies"));

		// Sending the cookies back puts the session cookie on the request; the next Set-Cookie
		// replaces its value instead of adding a second SESSIONID.
		JSONObject second = answer("S01 cb ", call("RadSoapCall", "https://localhost", first.getString("cookies"), "t1", "<GetUser/>", false));
		assertTrue(second.getString("result").contains(String.format(ECHO, "a=1; SESSIONID=t1-1")));
		assertEquals("a=1; SESSIONID=t1-2", second.getString("cookies"));
	}
}
