/*
 * Logs a user into an external system by relaying requests on their behalf. The "result" parameter
 * is decrypted with Decrypto.parseUIAS into JSON naming a proxy URL, a redirect URL, headers and
 * two parameter sets, and its appCode must match the request's. params1 is POSTed to proxyUrl;
 * when form is "2", the reply body must equal ajaxSucc before params2 is POSTed to redirectUrl.
 * Cookies gathered by the HTTP client are then copied onto the servlet response and the browser is
 * redirected to redirectUrl. Failures redirect to the error JSP with a URL-encoded message, and
 * the client's connections are shut down in finally.
 */
package com.talvevo.servlet;

import com.talvevo.common.Decrypto;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 扩展系统：用户输入用户名及密码对接
 */
public class UIASProxyUsernamePasswordServlet extends HttpServlet{
	private static final long serialVersionUID = 8117091685280548217L;
	private static final String CHARSET = "UTF-8";
	/**
	 * Has no leading slash because it is appended to basePath for sendRedirect.
	 */
	private static final String OAUTH_ERROR_JSP = "uias/oauth_error.jsp";
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET requests are handled exactly like POST.
		doPost(req, resp);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getContextPath();
		String basePath = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+path+"/";
		// Declared outside the try so the finally block can shut it down on every exit path,
		// including the early returns.
		DefaultHttpClient client = null;
		try {
			//设置响应内容类型
			response.setCharacterEncoding(CHARSET);
			response.setContentType("text/html");
			response.setHeader("Cache-Control","no-cache");
			//统一身份认证应用配置文件是否解密的配置参数
			String decrypto = getServletContext().getInitParameter("decrypto");
			//统一身份认证应用配置文件存放的路径
			String UIASFilePath = getServletContext().getInitParameter("UIASFilePath");
			//统一身份认证应用配置文件存放的路径为绝对路径
			String absolutePath = getServletContext().getInitParameter("absolutePath");
			if("0".equals(absolutePath)){
				//相对路径--获取当前项目的真实路径
				String projectPath = request.getSession().getServletContext().getRealPath("/");
				UIASFilePath = projectPath + UIASFilePath;
			}
			//解析请求参数result得到JSON字符串
			String result = request.getParameter("result");
			String appCodeR = request.getParameter("appCode");
			String text = Decrypto.parseUIAS(result, appCodeR, UIASFilePath, decrypto);
			// json-lib's getString and getJSONObject throw when a key is missing, so an incomplete
			// payload ends in the generic error redirect.
			JSONObject obj = JSONObject.fromObject(text);
			String proxyUrl = obj.getString("proxyUrl");
			String redirectUrl = obj.getString("redirectUrl");
			String appCode = obj.getString("appCode");
			String ajaxSucc = obj.getString("ajaxSucc");
			String form = obj.getString("form");
			JSONObject objHeaders = obj.getJSONObject("headers");
			JSONObject objParams1 = obj.getJSONObject("params1");
			JSONObject objParams2 = obj.getJSONObject("params2");
			// A missing appCode parameter throws here and also ends in the generic error redirect.
			if(!(appCodeR.equals(appCode))){
				String message = "项目代码不匹配，请检查项目的密钥文件是否正确";
				message = URLEncoder.encode(message,"UTF-8");
				//重定向宿主依赖包含项目名
				String url = basePath + OAUTH_ERROR_JSP + "?message=%s";
				// The encoded message is a format argument, not the pattern, so its percent signs
				// are not read as format specifiers.
				url = String.format(url, message);
				response.sendRedirect(url);
				return ;//异常退出
			}
			//发送请求
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
			//向proxyUrl发送第一次请求
			HttpResponse resp1 = sendPost(client, objHeaders, proxyUrl, objParams1, false);
			HttpEntity entity = resp1.getEntity();
			// The whole body is read as UTF-8 so that it can be compared with ajaxSucc when form
			// is "2".
			String ajaxSucc_ = EntityUtils.toString(entity, CHARSET);
			if(entity.getContent() != null){
				entity.getContent().close();
			}
			// Any other form value skips the check and the second request, copying the cookies
			// from the first reply.
			if("2".equals(form)){//非cdnAjax方式合规检测
				if(!(ajaxSucc.equals(ajaxSucc_))){
					ajaxSucc_ = URLEncoder.encode(ajaxSucc_,"UTF-8");
					//重定向宿主依赖包含项目名
					String url = basePath + OAUTH_ERROR_JSP + "?message=%s";
					// On a mismatch, the remote reply body itself becomes the error message.
					url = String.format(url, ajaxSucc_);
					response.sendRedirect(url);
					return ;//异常退出
				}
				//非cdnAjax方式发送第二次请求
				sendPost(client, objHeaders, redirectUrl, objParams2, true);
			}
			//响应客户端资源
			CookieStore cookieStore = client.getCookieStore();
			List<Cookie> listc = cookieStore.getCookies();
			if(listc != null && listc.size() > 0){
				for(int i = 0; i < listc.size(); i++){
					Cookie cookie = listc.get(i);
					javax.servlet.http.Cookie c1 = new javax.servlet.http.Cookie(cookie.getName(),cookie.getValue());
					c1.setDomain(cookie.getDomain());
					c1.setPath(cookie.getPath());
					// A max age of -1 makes each copied cookie last only for the browser session;
					// only name, value, domain and path are carried over.
					c1.setMaxAge(-1);
					response.addCookie(c1);
				}
			}
			response.sendRedirect(redirectUrl);
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect(basePath + OAUTH_ERROR_JSP + "?message=" + URLEncoder.encode("扩展系统登录失败", CHARSET));
		} finally {
			if(client != null){
				// Releases the pooled connections whether the method returns normally, returns
				// early or fails.
				client.getConnectionManager().shutdown();
			}
		}
	}
	/**
	 * 非cdnAjax方式发送请求
	 * @param client
	 * @param objHeaders
	 * @param url
	 * @param jsonObj
	 * @param close
	 * @return
	 * @throws Exception
	 */
	private HttpResponse sendPost(DefaultHttpClient client,JSONObject objHeaders,String url,JSONObject jsonObj,boolean close) throws Exception{
		HttpPost post = new HttpPost(url);
		if(objHeaders != null && objHeaders.size() > 0){
			Iterator<String> iter = objHeaders.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				post.setHeader(key, objHeaders.getString(key));
			}
		}
		if(jsonObj != null && jsonObj.size() > 0){
			post.setEntity(new UrlEncodedFormEntity(getParam4JSON(jsonObj),CHARSET));
		}
		//向URL发送请求
		HttpResponse httpResponse = client.execute(post);
		if(close){
			httpResponse.getEntity().getContent().close();
		}
		return httpResponse;
	}
	/**
	 * 将Map中的参数值转换成URL中的参数值 
	 * @param parameterMap Map<String,String>  URL地址中参数的集合 
	 * @return List<NameValuePair> 
	 */
	@SuppressWarnings("unused")
	private List<NameValuePair>  getParam4Map(Map<String, String> parameterMap){
		List<NameValuePair>  param = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> it = parameterMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> parmEntry = it.next();
			param.add(new BasicNameValuePair(parmEntry.getKey(), parmEntry.getValue()));
		}
		return param;
	}
	/**
	 * 将JSON中的参数值转换成URL中的参数值 
	 * @param obj JSONObject  URL地址中参数的集合 
	 * @return List<NameValuePair> 
	 */
	private List<NameValuePair>  getParam4JSON(JSONObject obj){
		List<NameValuePair>  param = new ArrayList<NameValuePair>();
		Iterator<String> iter = obj.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			param.add(new BasicNameValuePair(key, obj.getString(key)));
		}
		return param;
	}

}
