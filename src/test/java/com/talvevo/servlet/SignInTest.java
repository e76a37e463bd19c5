/*
 * Runs the full sign-in through the Jetty app and the UIAS server at standIn, and checks the error
 * pages for a missing key file and for a refused code. It also calls the token and user-info
 * endpoints directly through HttpClientExecutor with the two response handlers.
 */
package com.talvevo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

import com.talvevo.dto.AccessTokenDto;
import com.talvevo.dto.JITObject;
import com.talvevo.http.HttpClientExecutor;

/**
 * UIAS登录：/uias_login.do → UIAS → /uias_oauth.do → 主页面
 */
public class SignInTest extends WebAppTestSupport {

	@Test
	public void signInEndsOnMainPageWithUser() throws Exception {
		String[] page = signIn("alice");
		assertTrue(page[0], page[0].startsWith(base + "uias_oauth.do?appCode=demo&code="));
		assertTrue(page[1], page[1].contains("当前用户: alice"));
	}

	@Test
	public void loginWithoutKeyFileEndsOnErrorPage() throws Exception {
		String[] page = get(base + "uias_login.do?appCode=nokey");
		assertTrue(page[0], page[0].startsWith(base + "uias/oauth_error.jsp?message="));
		assertTrue(page[1], page[1].contains("请检查应用代码与应用配置文件是否匹配"));
	}

	@Test
	public void refusedCodeEndsOnErrorPageWithError() throws Exception {
		String form = get(base + "uias_login.do?appCode=demo")[0];
		// Cuts the state value out of the form address so that only the code is wrong:
		// "...&state=abc&x=1" yields "abc".
		String state = form.replaceAll(".*&state=([^&]*).*", "$1");
		String page = get(base + "uias_oauth.do?appCode=demo&code=forged&state=" + state)[1];
		assertTrue(page, page.contains("error: invalid_grant"));
	}

	@Test
	public void jitResponseHandlerReadsUserInfo() throws Exception {
		// 替身发给demo的授权码，不跟随跳转
		CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
		// With redirects turned off, the Location header reads "x?code=" followed by the code,
		// because redirect_uri is x and no state or other parameters are sent.
		String location = client.execute(new HttpGet(standIn + "uias/isAgainAuth4Client.do?client_id=demo&redirect_uri=x&username=bob"))
				.getFirstHeader("Location").getValue();
		client.close();
		AccessTokenResponseHandler tokenHandler = new AccessTokenResponseHandler();
		HttpClientExecutor executor = new HttpClientExecutor(standIn + "oauth/token");
		executor.addRequestParam("client_id", "demo");
		executor.addRequestParam("client_secret", "demo-secret");
		// Removing the "x?code=" prefix leaves the bare code, which the server exchanges only
		// once.
		executor.addRequestParam("code", location.substring("x?code=".length()));
		executor.execute(tokenHandler, "post", keyDir + "/", "1");
		AccessTokenDto token = tokenHandler.getAccessTokenDto();

		JITResponseHandler handler = new JITResponseHandler();
		executor = new HttpClientExecutor(standIn + "unity/user_info");
		executor.addRequestParam("access_token", token.getAccessToken());
		executor.execute(handler, "get", keyDir + "/", "1");
		JITObject user = handler.getObj();
		// The lookups use camel-case keys even though the server sends user_name and user_id.
		assertEquals("bob", user.get("userName"));
		assertTrue(user.toString(), user.containsKey("userId"));
	}
}
