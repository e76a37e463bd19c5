<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%!
	static String esc(Object o) {
		return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%>
<%
	Object message = request.getAttribute("message");
	if (message == null) {
		message = request.getParameter("message");
	}
%>
<html>
<head><title>UIAS登录错误</title></head>
<body>
<h3>UIAS登录错误</h3>
<p>error: <%= esc(request.getAttribute("error")) %></p>
<p>message: <%= esc(message) %></p>
</body>
</html>
