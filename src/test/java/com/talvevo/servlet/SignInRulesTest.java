/*
 * Runs each check through the servers from WebAppTestSupport, using the per-test browser and
 * reading the final address or page text. A refused callback shows up as an empty page, and one
 * test captures System.out while a sign-in runs.
 */
package com.talvevo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.http.cookie.Cookie;
import org.junit.Test;

import com.talvevo.common.Decrypto;

/**
 * 登录所依赖的规则：state只能在本会话中用一次，会话ID不进日志，gotoUrl整个传给UIAS，应用代码须与配置文件一致，decrypto关闭时不解密
 */
public class SignInRulesTest extends WebAppTestSupport {

	@Test
	public void stateIsAcceptedOnce() throws Exception {
		String callback = signIn("carol")[0];
		// Requesting the same callback address a second time, with its state already used, must
		// give an empty page.
		assertEquals("", get(callback)[1]);
	}

	@Test
	public void stateFromAnotherSessionIsRefused() throws Exception {
		String form = get(base + "uias_login.do?appCode=demo")[0];
		// 换一个浏览器(另一个会话)完成登录
		browser.close();
		openBrowser();
		// The form address still carries the state from the first session, but the new browser's
		// empty cookie store has no session holding that state.
		assertEquals("", get(form + "&username=dave")[1]);
	}

	@Test
	public void sessionIdIsNotLogged() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			signIn("erin");
		} finally {
			System.setOut(out);
		}
		// Jetty的会话Cookie为 会话ID.node0
		for (Cookie cookie : cookies.getCookies()) {
			// Each cookie value is cut at its first dot, and the part before it must not appear
			// anywhere in the captured output.
			assertFalse(log.toString("UTF-8").contains(cookie.getValue().split("\\.")[0]));
		}
	}

	@Test
	public void relativeGotoUrlReachesUIASWhole() throws Exception {
		String gotoUrl = URLEncoder.encode("list.jsp?page=2&size=10", "UTF-8");
		String form = get(base + "uias_login.do?appCode=demo&gotoUrl=" + gotoUrl)[0];
		assertTrue(form, form.contains("&gotoUrl=" + gotoUrl + "&referer="));
	}

	@Test
	public void appCodeMismatchEndsOnErrorPage() throws Exception {
		// Writes a key file for other whose appCode says demo, so a callback for appCode other
		// meets the mismatch.
		Files.write(keyDir.resolve("UIASKey_other.properties"), "appCode=demo\n".getBytes("ISO-8859-1"));
		String page = get(base + "uias_oauth.do?appCode=other&code=c&state=s")[1];
		assertTrue(page, page.contains("服务端与客户端应用代码不一致"));
	}

	@Test
	public void decryptoOffReturnsTextAsItIs() throws Exception {
		assertEquals("{\"a\":1}", Decrypto.parseUIAS("{\"a\":1}", "nokey", "/nowhere/", "0"));
	}
}
