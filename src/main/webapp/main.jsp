<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<head><title>主页面</title></head>
<body>
<h3>主页面</h3>
<p>当前用户: ${sessionScope.jitUser.userName}</p>
</body>
</html>
