/*
 * Starts single sign-on by redirecting the browser to the authorization endpoint. It loads the
 * application's key properties, chosen by the appCode parameter, through PropsUtil and creates a
 * random state that WebUtils saves in the session. It then URL-encodes the caller's referer,
 * gotoUrl and p01 to p10 parameters and builds the authorization URL from the properties and those
 * values. Configuration errors redirect to the error page instead.
 */
package com.talvevo.servlet;

import com.talvevo.common.PropsUtil;
import com.talvevo.common.WebUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UIAS登陆请求地址定义
 *
 */
public class UIASLoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1886187594758988994L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path=request.getContextPath();
		// The port is always included, even when it is the default. The trailing slash lets
		// relative paths such as the error page be appended directly.
		String basePath = request.getScheme() + "://" + request.getServerName()
				+ ":" + request.getServerPort() + path + "/";
		
		String debug = getServletContext().getInitParameter("debug");
		// Console tracing is on only when the debug init parameter equals "1".
		debug = debug == null ? "" : debug;
		if("1".equals(debug)){
			System.out.println("1.进入loginServlet,basePath="+basePath);
		}
		//若有异常，直接自定义跳转错误页
		String url=basePath+"uias/oauth_error.jsp";
		request.setAttribute("error", "");
		String appCodeR=request.getParameter("appCode");
		
		if (appCodeR == null) {
			appCodeR = "";
		}
		if("1".equals(debug)){
			System.out.println("2.appCode="+appCodeR);
		}

		//读取配置文件
		Map<String,String> map=null;
		try {
			String UIASFilePath = getServletContext().getInitParameter("UIASFilePath");
			String absolutePath = getServletContext().getInitParameter("absolutePath");
			// Only an absolutePath of "0" prefixes the webapp root. Any other value, or no value,
			// uses UIASFilePath as given.
			if ("0".equals(absolutePath)) {
				//非绝对路径
				String projectPath = request.getSession().getServletContext().getRealPath("/");
				UIASFilePath=projectPath+UIASFilePath;
			}
			if("1".equals(debug)){
				System.out.println("3.UIASFilePath="+UIASFilePath);
			}
			map=PropsUtil.parseProps(UIASFilePath,appCodeR);
		} catch (Exception e) {
			// Any failure while loading the properties, including an appCode that PropsUtil
			// rejects, ends the request here.
			url= url + "?message="+URLEncoder.encode("请检查应用代码与应用配置文件是否匹配","UTF-8");
			response.sendRedirect(url);
			return;
		}
		// A missing key gives null, and String.format writes it into the URL as the text null.
		String accessHost = map.get("accessHost");
		String redirectUri = map.get("redirectUri");
		String appCode = map.get("appCode");
		String responseType = map.get("responseType");
		String scope = map.get("scope");
		
		String userAuthorizationUri = accessHost+"uias/isAgainAuth4Client.do";
		// A fresh random UUID is made for each request and stored, so that one later
		// WebUtils.validateState call can accept it.
		String state = UUID.randomUUID().toString();
		// redirectUri from the properties is relative to this application's base path.
		redirectUri=basePath+redirectUri;
		
		WebUtils.saveState(request, state);
		
		String referer = request.getHeader("referer");
		referer = referer == null ? "" : referer;
		if(!"".equals(referer)){
			referer = URLEncoder.encode(referer,"UTF-8");
		}
		//gotoUrl是成功跳转后的链接地址
		String gotoUrl = request.getParameter("gotoUrl");
		gotoUrl= gotoUrl==null ? "" : gotoUrl;
		
		try {
			if(!"".equals(gotoUrl)){
				gotoUrl = URLEncoder.encode(gotoUrl,"UTF-8");//特殊字符转换
			}
		} catch (Exception e) {
			url= url + "?message="+URLEncoder.encode("请检查gotoUrl是否存在特殊字符","UTF-8");
			response.sendRedirect(url);
			return;
		}
		
		String p01 = request.getParameter("p01");
		String p02 = request.getParameter("p02");
		String p03 = request.getParameter("p03");
		String p04 = request.getParameter("p04");
		String p05 = request.getParameter("p05");
		String p06 = request.getParameter("p06");
		String p07 = request.getParameter("p07");
		String p08 = request.getParameter("p08");
		String p09 = request.getParameter("p09");
		String p10 = request.getParameter("p10");
		
		p01 = buildParam(p01);
		p02 = buildParam(p02);
		p03 = buildParam(p03);
		p04 = buildParam(p04);
		p05 = buildParam(p05);
		p06 = buildParam(p06);
		p07 = buildParam(p07);
		p08 = buildParam(p08);
		p09 = buildParam(p09);
		p10 = buildParam(p10);
		// Encoding happens after basePath is prepended, so the whole absolute callback URL becomes
		// one query value.
		redirectUri = URLEncoder.encode(redirectUri,"UTF-8");//特殊字符转换
		String uriTemplate = "%s?response_type=%s&scope=%s&client_id=%s&redirect_uri=%s&state=%s&gotoUrl=%s&referer=%s&p01=%s&p02=%s&p03=%s&p04=%s&p05=%s&p06=%s&p07=%s&p08=%s&p09=%s&p10=%s";
		// responseType, scope and appCode from the properties file are inserted without encoding.
		String fullUri = String.format(uriTemplate, userAuthorizationUri, responseType, scope,
				appCode, redirectUri, state, gotoUrl, referer,p01,p02,p03,p04,p05,p06,p07,p08,p09,p10);
		if("1".equals(debug)){
			System.out.println("4.fullUri="+fullUri);
		}
		response.sendRedirect(fullUri);
	}
	
	//POST请求按GET处理
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Null becomes empty, and other values are URL-encoded as UTF-8. If encoding fails, the error
	 * is logged and the unencoded value is returned.
	 */
	private String buildParam(String value){
		try {
			value = value==null?"":value;
			if(!"".equals(value)){
				value = URLEncoder.encode(value,"UTF-8");//特殊字符转换
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
