/*
 * Checks HttpUtils.backend. With the velrabex.backend property set, it swaps a URL's scheme, host
 * and port for the property's value and keeps the path and query; without the property, it returns
 * the URL unchanged.
 */
package com.draratia.pkapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The one setting that points the app at the backend replacement. */
public class HttpUtilsTest {

	@After
	public void unset() {
		// Clears the property so it cannot carry into other tests.
		System.clearProperty("velrabex.backend");
	}

	@Test
	public void theSettingReplacesSchemeAndHostAndKeepsPathAndQuery() {
		System.setProperty("velrabex.backend", "http://127.0.0.1:9");
		assertEquals("http://127.0.0.1:9/index.php?s=/Music/Public/audios",
				HttpUtils.backend("http://web.appserver.example/index.php?s=/Music/Public/audios"));
		assertEquals("http://127.0.0.1:9/?ip=myip", HttpUtils.backend("https://ip.example:8443?ip=myip"));
	}

	@Test
	public void withoutTheSettingUrlsGoOutAsWritten() {
		assertEquals("http://api.app.example/main/index/index", HttpUtils.backend("http://api.app.example/main/index/index"));
	}
}
