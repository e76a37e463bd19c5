/*
 * Drives /uias_proxy.do through the Jetty app. Each test builds a proxy JSON, encrypts it with the
 * demo key and opens the page in that test's browser. It then checks the address where the
 * redirects end and the text of the last page.
 */
package com.talvevo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.utils.URIBuilder;
import org.junit.Test;

import stubs.UIASStandIn;

/**
 * 扩展系统用户名密码代理登录：/uias_proxy.do
 */
public class ProxySignInTest extends WebAppTestSupport {

	/** 以appCode=demo打开/uias_proxy.do，result为用demo密钥加密的JSON */
	private String[] proxy(String appCode, String password) throws Exception {
		// proxyUrl points at ext/login on standIn, which accepts only alice/secret and sets a
		// session cookie; redirectUrl points at ext/home, which names the user from that cookie.
		String json = "{\"proxyUrl\":\"" + standIn + "ext/login\",\"redirectUrl\":\"" + standIn + "ext/home\",\"appCode\":\""
				+ appCode + "\",\"ajaxSucc\":\"ok\",\"form\":\"2\",\"headers\":{},"
				+ "\"params1\":{\"username\":\"alice\",\"password\":\"" + password + "\"},\"params2\":{}}";
		// The key is always demo's, but the JSON's appCode comes from the argument, which is how a
		// result meant for another app is built.
		String result = UIASStandIn.encrypt(keyDir.toString(), "demo", json);
		return get(new URIBuilder(base + "uias_proxy.do").addParameter("appCode", "demo").addParameter("result", result).toString());
	}

	@Test
	public void proxySignInEndsSignedInAtRedirectUrl() throws Exception {
		String[] page = proxy("demo", "secret");
		assertEquals(standIn + "ext/home", page[0]);
		// 浏览器只从/uias_proxy.do得到扩展系统的Cookie
		assertEquals("signed in: alice", page[1]);
	}

	@Test
	public void wrongPasswordEndsOnErrorPageWithExtendedSystemText() throws Exception {
		String[] page = proxy("demo", "wrong");
		assertTrue(page[0], page[0].startsWith(base + "uias/oauth_error.jsp?message="));
		assertTrue(page[1], page[1].contains("wrong user name or password"));
	}

	@Test
	public void requestWithoutAppCodeEndsOnErrorPage() throws Exception {
		String page = get(base + "uias_proxy.do?result=x")[1];
		assertTrue(page, page.contains("扩展系统登录失败"));
	}

	@Test
	public void resultForAnotherAppEndsOnErrorPage() throws Exception {
		// The result decrypts correctly with the demo key, so only the appCode field "other"
		// inside it can cause the error.
		String page = proxy("other", "secret")[1];
		assertTrue(page, page.contains("项目代码不匹配"));
	}
}
