/*
 * Session-backed helpers for a one-time state value, plus a JSON writer. saveState stores the
 * state under its own name in the caller's session. validateState later accepts it only if it is
 * present, and then removes it, so each state passes at most once.
 */
package com.talvevo.common;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web工具
 *
 */
public abstract class WebUtils {

	public static void saveState(HttpServletRequest request, String state) {
	    //state存在用户自己的会话中
	    request.getSession().setAttribute(state, state);
	    System.out.println("SessionID=***");//会话ID不输出明文
		System.out.println("设置state=" + state);
	}

	public static boolean validateState(HttpServletRequest request, String state) {
		if (state == null || "".equals(state)) {
			return false;
		} else {
			ServletContext servletContext = request.getSession().getServletContext();
			System.out.println("SessionID=***");//会话ID不输出明文
			System.out.println("servletContext="+servletContext);
			Object value = request.getSession().getAttribute(state);
			System.out.println("取出state="+value);
			System.out.println("value="+value);
			if (value != null) {
				// Removing the attribute makes a replayed state fail on the next check.
				request.getSession().removeAttribute(state);
				return true;
			} else {
				return false;
			}
		}
	}



	public static void writeJson(HttpServletResponse response, String json) throws Exception {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		// The writer is flushed but not closed, which leaves the container to finish the response.
		writer.write(json);
		writer.flush();
	}
}
