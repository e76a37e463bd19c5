/*
 * Starts, once per JVM, the UIAS server on a free port and a Jetty server serving a copy of
 * src/main/webapp. The static keyDir, base and standIn are shared by every subclass. A fresh
 * cookie-keeping client is made before each test and closed after it. get follows redirects like a
 * browser, and signIn chains two gets through the login form.
 */
package com.talvevo.servlet;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.UIASStandIn;

/**
 * 测试环境：UIAS替身(扩展系统账号 alice/secret)与按web.xml加载的Jetty，都在空闲端口上
 */
public abstract class WebAppTestSupport {

	protected static Path keyDir;
	protected static String base;
	protected static String standIn;
	protected CloseableHttpClient browser;
	protected BasicCookieStore cookies;

	@BeforeClass
	public static void startServers() throws Exception {
		// base is set last, so later test classes in the same JVM skip startup and reuse both
		// servers.
		if (base != null) {
			return;
		}
		// 项目的webapp复制到target下，demo的accessHost改为替身的端口
		Path webapp = Paths.get("target/test-webapp");
		keyDir = webapp.resolve("WEB-INF/uias");
		// Port 0 lets the system choose a free port; this server reads key files from keyDir, the
		// directory the webapp copy uses, and accepts only alice/secret.
		standIn = "http://localhost:" + UIASStandIn.start(0, keyDir.toString(), "alice", "secret").getAddress().getPort() + "/";
		Path source = Paths.get("src/main/webapp");
		for (Iterator<Path> it = Files.walk(source).iterator(); it.hasNext();) {
			Path from = it.next();
			Path to = webapp.resolve(source.relativize(from).toString());
			if (Files.isDirectory(from)) {
				Files.createDirectories(to);
			} else {
				// Existing files are overwritten, but files that exist only in the target copy,
				// such as UIASKey_other.properties written by a test, are left in place.
				Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path demoKey = keyDir.resolve("UIASKey_demo.properties");
		String demo = new String(Files.readAllBytes(demoKey), StandardCharsets.ISO_8859_1);
		// Points demo's key file at the chosen port; reading and writing as ISO-8859-1 keeps every
		// other byte unchanged.
		Files.write(demoKey, demo.replace("http://localhost:8090/", standIn).getBytes(StandardCharsets.ISO_8859_1));

		Server server = new Server(0);
		// Places annotation scanning before the jetty-web.xml step, so annotated servlets get
		// registered.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		server.setHandler(new WebAppContext(webapp.toString(), "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@Before
	public void openBrowser() {
		cookies = new BasicCookieStore();
		browser = HttpClients.custom().setDefaultCookieStore(cookies).build();
	}

	@After
	public void closeBrowser() throws IOException {
		browser.close();
	}

	/** 登录，在替身的登录表单中填写用户名，返回回调后的 {地址, 页面} */
	protected String[] signIn(String user) throws IOException {
		String form = get(base + "uias_login.do?appCode=demo")[0];
		org.junit.Assert.assertTrue(form, form.startsWith(standIn + "uias/isAgainAuth4Client.do?"));
		return get(form + "&username=" + user);
	}

	/**
	 * 像浏览器一样GET并跟随跳转，返回 {最后的地址, 页面内容}
	 */
	protected String[] get(String url) throws IOException {
		HttpClientContext context = HttpClientContext.create();
		CloseableHttpResponse response = browser.execute(new HttpGet(url), context);
		try {
			List<URI> redirects = context.getRedirectLocations();
			// With no redirects, the requested url is the last address; otherwise the final
			// redirect target is.
			String last = redirects == null || redirects.isEmpty() ? url : redirects.get(redirects.size() - 1).toString();
			return new String[] { last, EntityUtils.toString(response.getEntity(), "UTF-8") };
		} finally {
			response.close();
		}
	}
}
