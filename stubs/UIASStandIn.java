/*
 * 替身(stand-in)，不是UIAS本身：本机试用和测试用的UIAS统一身份认证服务端，以及一个用用户名密码登录的扩展系统。
 * 只用JDK(com.sun.net.httpserver, javax.crypto)，读取与项目相同的应用配置文件 KEYDIR/UIASKey_应用代码.properties。
 * 启动:   java stubs/UIASStandIn.java PORT KEYDIR [USER PASSWORD]   (USER PASSWORD 为扩展系统唯一的账号)
 * 加密:   java stubs/UIASStandIn.java encrypt KEYDIR APPCODE JSON    (打印 /uias_proxy.do 的 result)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UIASStandIn {

	private static final String EXT_COOKIE = "EXTSESSION";

	private final String keyDir;
	private final String extUser;
	private final String extPassword;
	// 授权码、令牌 -> {应用代码, 用户名}; HttpServer默认单线程处理请求
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private final Map<String, String> userIds = new HashMap<String, String>();
	// 扩展系统的会话 -> 用户名
	private final Map<String, String> extSessions = new HashMap<String, String>();

	private UIASStandIn(String keyDir, String extUser, String extPassword) {
		this.keyDir = keyDir;
		this.extUser = extUser;
		this.extPassword = extPassword;
	}

	public static void main(String[] args) throws Exception {
		if ("encrypt".equals(args[0])) {
			System.out.println(encrypt(args[1], args[2], args[3]));
			return;
		}
		start(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println("UIAS stand-in on http://localhost:" + args[0] + "/");
	}

	public static HttpServer start(int port, String keyDir, String extUser, String extPassword) throws IOException {
		final UIASStandIn standIn = new UIASStandIn(keyDir, extUser, extPassword);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	/**
	 * 用应用配置文件中的key加密：AES(JDK默认 AES/ECB/PKCS5Padding)，再Base64
	 */
	public static String encrypt(String keyDir, String appCode, String json) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyFile(keyDir, appCode).getProperty("key").getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
	}

	private static Properties keyFile(String keyDir, String appCode) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(keyDir + "/UIASKey_" + appCode + ".properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = params(ex);
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/uias/isAgainAuth4Client.do")) {
				authorize(ex, params);
			} else if (path.endsWith("/oauth/token")) {
				token(ex, params);
			} else if (path.endsWith("/unity/user_info")) {
				userInfo(ex, params);
			} else if (path.endsWith("/ext/login")) {
				extLogin(ex, params);
			} else if (path.endsWith("/ext/home")) {
				String user = extSessions.get(cookie(ex, EXT_COOKIE));
				send(ex, 200, "text/plain", user == null ? "nobody is signed in" : "signed in: " + user);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", error("server_error", String.valueOf(e)));
		}
	}

	// 没有用户名时给出登录表单(带上原查询参数)，有用户名时发一次性授权码并跳回redirect_uri
	private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		String user = q.remove("username");
		if (user == null || "".equals(user)) {
			StringBuilder form = new StringBuilder("<html><body><h3>UIAS stand-in</h3><form method=\"get\">");
			for (Map.Entry<String, String> e : q.entrySet()) {
				form.append("<input type=\"hidden\" name=\"").append(html(e.getKey()))
						.append("\" value=\"").append(html(e.getValue())).append("\">");
			}
			form.append("user name <input name=\"username\"> <input type=\"submit\" value=\"sign in\"></form></body></html>");
			send(ex, 200, "text/html", form.toString());
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] { q.get("client_id"), user });
		String redirectUri = q.get("redirect_uri");
		StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? "&" : "?")
				.append("code=").append(code);
		for (String name : new String[] { "state", "gotoUrl", "referer", "p01", "p02", "p03", "p04", "p05", "p06",
				"p07", "p08", "p09", "p10" }) {
			if (q.containsKey(name)) {
				location.append('&').append(name).append('=').append(URLEncoder.encode(q.get(name), "UTF-8"));
			}
		}
		ex.getResponseHeaders().set("Location", location.toString());
		send(ex, 302, "text/plain", "");
	}

	// 授权码换令牌：授权码只能用一次，且须是发给该应用的；client_secret须是配置文件的clientSecret(未配置时为应用代码)
	private void token(HttpExchange ex, Map<String, String> p) throws Exception {
		String[] grant = codes.remove(p.get("code"));
		if (grant == null || !grant[0].equals(p.get("client_id"))) {
			send(ex, 400, "application/json", error("invalid_grant", "unknown or used code"));
			return;
		}
		if (!keyFile(keyDir, grant[0]).getProperty("clientSecret", grant[0]).equals(p.get("client_secret"))) {
			send(ex, 401, "application/json", error("invalid_client", "wrong client secret"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, grant);
		sendEnvelope(ex, grant[0], "{\"access_token\":" + json(token) + "}");
	}

	private void userInfo(HttpExchange ex, Map<String, String> p) throws Exception {
		String[] grant = tokens.get(p.get("access_token"));
		if (grant == null) {
			send(ex, 401, "application/json", error("invalid_token", "unknown access token"));
			return;
		}
		if (!userIds.containsKey(grant[1])) {
			userIds.put(grant[1], String.valueOf(userIds.size() + 1));
		}
		sendEnvelope(ex, grant[0], "{\"user_id\":" + json(userIds.get(grant[1])) + ",\"user_name\":" + json(grant[1]) + "}");
	}

	// 扩展系统登录：账号正确时回答"ok"并给会话Cookie
	private void extLogin(HttpExchange ex, Map<String, String> p) throws IOException {
		String user = p.get("username");
		if (extUser == null || !extUser.equals(user) || !extPassword.equals(p.get("password"))) {
			send(ex, 200, "text/plain", "wrong user name or password");
			return;
		}
		String session = UUID.randomUUID().toString();
		extSessions.put(session, user);
		ex.getResponseHeaders().add("Set-Cookie", EXT_COOKIE + "=" + session + "; Path=/");
		send(ex, 200, "text/plain", "ok");
	}

	private void sendEnvelope(HttpExchange ex, String appCode, String json) throws Exception {
		String result = encrypt(keyDir, appCode, json);
		send(ex, 200, "application/json", "{\"appCode\":" + json(appCode) + ",\"result\":" + json(result) + "}");
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		parse(body.toString("UTF-8"), params);
		return params;
	}

	private static void parse(String text, Map<String, String> params) throws UnsupportedEncodingException {
		if (text == null || "".equals(text)) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && name.equals(kv[0])) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static String error(String error, String description) {
		return "{\"error\":" + json(error) + ",\"error_description\":" + json(description) + "}";
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
