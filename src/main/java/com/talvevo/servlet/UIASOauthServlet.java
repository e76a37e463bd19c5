/*
 * Handles the OAuth authorization-code callback for the unified identity service. Any error
 * parameters send the request to the error JSP. Otherwise it works out the app code from the
 * request or the session, loads that app's settings with PropsUtil, and checks that the app code
 * in the settings matches. When WebUtils.validateState passes, it exchanges the code for a token
 * by POSTing to accessHost + "oauth/token", then GETs the user info with that token. It stores the
 * user, the token, the redirect values and p01–p10 in the session and forwards to the configured
 * mainPage; each HttpClientExecutor fills a handler that is read right after execute returns.
 */
package com.talvevo.servlet;

import com.talvevo.common.PropsUtil;
import com.talvevo.common.WebUtils;
import com.talvevo.dto.AccessTokenDto;
import com.talvevo.dto.JITUser;
import com.talvevo.http.HttpClientExecutor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UIASOauthServlet extends HttpServlet{
	private static final long serialVersionUID = -458856094378288609L;
	/**
	 * Passed to getRequestDispatcher, where the leading slash makes the path relative to this web
	 * application's root.
	 */
	private static final String OAUTH_ERROR_JSP = "/uias/oauth_error.jsp";//包含项目名
	/**
	 * Appended directly to the accessHost setting with no separator, so accessHost "X/" gives
	 * "X/unity/user_info".
	 */
	private static final String UNITY_USERINFO_URI = "unity/user_info";
	
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		String path = request.getContextPath();
		String basePath = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+path+"/";
		//统一运行日志输出等级（debug）
		String debug = getServletContext().getInitParameter("debug");
		debug = (debug == null)?"":debug;
		// Debug logging is on only when the init parameter is exactly "1".
		if("1".equals(debug)){
			System.out.println("1.进入oauthServlet,basePath="+basePath);
		}
		//错误信息
		boolean hasError = false;
		String error = request.getParameter("error");
		String message = request.getParameter("error_description");
		String errorDescription = request.getParameter("errorDescription");
		// Any one of the three parameters being non-empty is enough, but only error and message
		// are exposed to the JSP as request attributes.
		hasError = ( (error != null && !"".equals(error)) || (message != null && !"".equals(message)) || (errorDescription != null && !"".equals(errorDescription)) );
		if(hasError){
			request.setAttribute("error", error);
			request.setAttribute("message", message);
			// Returning right after the forward keeps the rest of the method from touching a
			// response that is already committed.
			request.getRequestDispatcher(OAUTH_ERROR_JSP).forward(request, response);//重定向宿主依赖包含项目名
			return;
		}
		//入口页面是否携带参数appCode
		String __from = request.getParameter("__from");//null:浏览器后台输入登录，或客户端输入登录; server:从客户端页面定时刷新过来
		String appCodeR = request.getParameter("appCode");
		// An empty appCode parameter is kept as "", and only a missing one falls back to the
		// session value stored by the "server" branch below.
		if(appCodeR == null){
			appCodeR = String.valueOf(request.getSession().getAttribute("appCode"));
			// String.valueOf turns a missing session attribute into the text "null", so that text
			// is mapped to "" as well.
			if(appCodeR == null || "null".equals(appCodeR)){
				appCodeR = "";
			}
		}
		if("1".equals(debug)){
			System.out.println("2.appCode="+appCodeR);
		}
		
		//此次应用读取的应用静态配置文件
		Map<String, String> keyMap = null;
		//统一身份认证应用配置文件是否解密的配置参数
		String decrypto = getServletContext().getInitParameter("decrypto");
		decrypto = (decrypto == null)?"":decrypto;
		//统一身份认证应用配置文件存放的路径
		String UIASFilePath = getServletContext().getInitParameter("UIASFilePath");
		//统一身份认证应用配置文件存放的路径为绝对路径
		String absolutePath = getServletContext().getInitParameter("absolutePath");
		// Only "0" makes the path relative; any other value, including a missing parameter, uses
		// UIASFilePath as configured.
		if("0".equals(absolutePath)){
			//相对路径--获取当前项目的真实路径
			String projectPath = request.getSession().getServletContext().getRealPath("/");
			// Plain concatenation, so the configured relative path must fit directly after the
			// real path returned for "/".
			UIASFilePath = projectPath + UIASFilePath;
		}
		if("1".equals(debug)){
			System.out.println("3.UIASFilePath="+UIASFilePath);
		}
		// If parsing throws, keyMap stays null and the mismatch check below is skipped, so the
		// message set in the catch is the one shown.
		try {
			//得到应用配置信息
			keyMap = PropsUtil.parseProps(UIASFilePath, appCodeR);
		} catch (Exception e) {
			e.printStackTrace();
			hasError = true;
			message = "请检查应用代码与应用配置文件是否匹配";
		}
		//读取出来的应用代码与URL携带过来的对比
		String appCode = (keyMap == null) ? null : keyMap.get("appCode");
		// A loaded config whose appCode differs from the requested one, including the "" fallback,
		// is treated as an error.
		if(keyMap != null && (appCodeR == null || !appCodeR.equals(appCode))){
			hasError = true;
			message = "服务端与客户端应用代码不一致";
			error = message;
			errorDescription = message;
		}
		//错误信息
		if(hasError){
			request.setAttribute("error", error);
			request.setAttribute("message", message);
			request.getRequestDispatcher(OAUTH_ERROR_JSP).forward(request, response);//重定向宿主依赖包含项目名
			return;
		}
		//Oauth:redirectUri配置
		String redirectUri = keyMap.get("redirectUri");
		// The same redirect_uri is sent in the token request below, built from the config value
		// relative to basePath.
		redirectUri = basePath+redirectUri;
		//页面跳转referer
		String referer = request.getParameter("referer");
		referer = (referer == null)?"":referer;
		try {
			// Encoded only when non-empty; if encoding throws, the raw value is kept.
			if(!"".equals(referer)){
				referer = URLEncoder.encode(referer,"UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//页面跳转 gotoUrl
		String gotoUrl = request.getParameter("gotoUrl");
		gotoUrl = (gotoUrl == null)?"":gotoUrl;
		// Only absolute http/https targets are URL-encoded; relative values go into the session
		// unchanged.
		if(gotoUrl.startsWith("http://") || gotoUrl.startsWith("https://")){
			gotoUrl = URLEncoder.encode(gotoUrl,"UTF-8");
		}
		//参数对接p01-p10
		String p01 = buildParam(request.getParameter("p01"));
		String p02 = buildParam(request.getParameter("p02"));
		String p03 = buildParam(request.getParameter("p03"));
		String p04 = buildParam(request.getParameter("p04"));
		String p05 = buildParam(request.getParameter("p05"));
		
		String p06 = buildParam(request.getParameter("p06"));
		String p07 = buildParam(request.getParameter("p07"));
		String p08 = buildParam(request.getParameter("p08"));
		String p09 = buildParam(request.getParameter("p09"));
		String p10 = buildParam(request.getParameter("p10"));
		
		try{
			String code = request.getParameter("code");
			String state = request.getParameter("state");
			//防止CSRF攻击
			boolean result = WebUtils.validateState(request,state);
			if("1".equals(debug)){
				System.out.println("4.code="+code);
			}
			
			System.out.println("result"+result);
			// The token exchange happens only when the state check passes; otherwise one of the
			// two branches at the bottom runs.
			if(result){
				Thread.sleep(500);
				//得到统一身份认证的令牌
				//1.oauth/token地址
				String accessTokenUri = keyMap.get("accessHost") + "oauth/token";
				HttpClientExecutor executor = new HttpClientExecutor(accessTokenUri);
				executor.addRequestParam("client_id",appCode);
				//客户端密钥取自配置文件的clientSecret，未配置时仍为应用代码
				String clientSecret = keyMap.get("clientSecret");
				// Also sends grant_type from the config and the authorization code received on
				// this request.
				executor.addRequestParam("client_secret",clientSecret == null ? appCode : clientSecret);
				executor.addRequestParam("grant_type",keyMap.get("grantType"));
				executor.addRequestParam("redirect_uri",redirectUri);
				executor.addRequestParam("code",code);
				//处理向令牌地址发送请求返回的相信
				AccessTokenResponseHandler responseHandler = new AccessTokenResponseHandler();
				// The handler is filled by this call and read on the next line; the config path
				// and decrypto flag are passed through for response decoding.
				executor.execute(responseHandler, "post", UIASFilePath, decrypto);
				//从API返回的消息中提取的对象
				AccessTokenDto accessTokenDto = responseHandler.getAccessTokenDto();
				//错误信息
				if(accessTokenDto.error()){
					request.setAttribute("error", accessTokenDto.getError());
					request.setAttribute("message", accessTokenDto.getErrorDescription());
					request.getRequestDispatcher(OAUTH_ERROR_JSP).forward(request, response);//重定向宿主依赖包含项目名
					return;
				}
				String access_token = accessTokenDto.getAccessToken();
				//创建连接
				String unityUserInfoUri = keyMap.get("accessHost") + UNITY_USERINFO_URI;
				if("1".equals(debug)){
					//令牌不输出明文
					System.out.println("5.access_token="+(access_token == null ? null : "***"));
				}
				HttpClientExecutor userInfoExecutor = new HttpClientExecutor(unityUserInfoUri);
				userInfoExecutor.addRequestParam("access_token", access_token);
				//处理http响应
				UserDtoResponseHandler userInfoHandler = new UserDtoResponseHandler();
				userInfoExecutor.execute(userInfoHandler,"get",UIASFilePath,decrypto);
				//用户信息
				JITUser jitUser = userInfoHandler.getJitUser();
				if("1".equals(debug)){
					System.out.println("6.jitUser="+jitUser);
				}
				//跳转页面配置
				request.getSession().setAttribute("jitUser", jitUser);
				request.getSession().setAttribute("gotoUrl",gotoUrl);
				request.getSession().setAttribute("referer",referer);
				request.getSession().setAttribute("access_token",access_token);
				// authSource "UIAS" is set only on this success path.
				request.getSession().setAttribute("authSource","UIAS");//登录成功标志
				//业务参数
				request.getSession().setAttribute("p01",p01);
				request.getSession().setAttribute("p02",p02);
				request.getSession().setAttribute("p03",p03);
				request.getSession().setAttribute("p04",p04);
				request.getSession().setAttribute("p05",p05);
				
				request.getSession().setAttribute("p06",p06);
				request.getSession().setAttribute("p07",p07);
				request.getSession().setAttribute("p08",p08);
				request.getSession().setAttribute("p09",p09);
				request.getSession().setAttribute("p10",p10);
				//跳转主页面--包含项目名
				String mainPage = keyMap.get("mainPage");
				if("1".equals(debug)){
					System.out.println("7.mainPage="+mainPage);
				}
				// mainPage goes through the request dispatcher, so it must be a path inside this
				// web application.
				request.getRequestDispatcher(mainPage).forward(request,response);//重定向宿主依赖包含项目名
			}else{
				// With a failed state check, only __from "server" gets a response: the app code is
				// saved in the session for the fallback at the top, and login is restarted at
				// /uias_login.do.
				if("server".equals(__from)){
					//重新向服务端发送请求获取CDN服务端的用户登录状态
					request.getSession().setAttribute("appCode", appCodeR);
					request.getRequestDispatcher("/uias_login.do").forward(request,response);
				}else{
					System.out.println("4.1else");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("message", "统一身份认证请求失败");
			request.getRequestDispatcher(OAUTH_ERROR_JSP).forward(request, response);//重定向宿主依赖包含项目名
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		// POST callbacks follow exactly the same path as GET.
		doGet(request, response);
	}
	
	/**
	 * 页面跳转参数
	 * @param p
	 * @return
	 */
	private String buildParam(String p){
		try {
			p = (p == null)?"":p;
			if(!("".equals(p))){
				p = URLEncoder.encode(p,"UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	
}
