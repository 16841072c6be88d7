<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The player in an iframe: full width when responsive, else a fixed size. --%>
<% boolean responsive = Boolean.TRUE.equals(request.getAttribute("isResponsive")); %>
<!DOCTYPE html>
<html>
<head><title>Media</title></head>
<body style="margin:0">
<iframe id="kalturaPlayer" src="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("iframeSourceUrl")) %>"
        <%= responsive ? "style=\"width:100%;height:100vh;border:0\"" : "width=\"400\" height=\"285\" style=\"border:0\"" %>
        allowfullscreen allow="autoplay *; fullscreen *; encrypted-media *"></iframe>
</body>
</html>
