<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Posts the signed launch parameters to the launch URL as soon as the page loads. --%>
<!DOCTYPE html>
<html>
<head><title>Launching</title></head>
<body onload="document.forms['ltiLaunchForm'].submit()">
<form id="ltiLaunchForm" name="ltiLaunchForm" method="POST" action="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("url")) %>">
<% for (Map.Entry<String, String> param : ((Map<String, String>) request.getAttribute("params")).entrySet()) { %>
    <input type="hidden" name="<%= StringEscapeUtils.escapeHtml(param.getKey()) %>" value="<%= StringEscapeUtils.escapeHtml(param.getValue()) %>"/>
<% } %>
    <noscript><button type="submit">Continue</button></noscript>
</form>
</body>
</html>
