package com.talvevo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.talvevo.common.Decrypto;

/**
 * 登录所依赖的规则：state只能用一次，应用代码须与配置文件一致，decrypto关闭时不解密
 */
public class SignInRulesTest extends WebAppTestSupport {

	@Test
	public void stateIsAcceptedOnce() throws Exception {
		String callback = signIn("carol")[0];
		assertEquals("", get(callback)[1]);
	}

	@Test
	public void appCodeMismatchEndsOnErrorPage() throws Exception {
		Files.write(keyDir.resolve("UIASKey_other.properties"), "appCode=demo\n".getBytes("ISO-8859-1"));
		String page = get(base + "uias_oauth.do?appCode=other&code=c&state=s")[1];
		assertTrue(page, page.contains("服务端与客户端应用代码不一致"));
	}

	@Test
	public void decryptoOffReturnsTextAsItIs() throws Exception {
		assertEquals("{\"a\":1}", Decrypto.parseUIAS("{\"a\":1}", "nokey", "/nowhere/", "0"));
	}
}
