<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Defaults restored</title></head>
<body>
<p id="defaultsRestored">The default settings are back.</p>
<a href="<%= request.getContextPath() %>/jsp/<%= StringEscapeUtils.escapeHtml(request.getParameter("jsp")) %>">Back to the settings</a>
</body>
</html>
