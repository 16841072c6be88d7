<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils,org.apache.commons.lang.StringUtils,com.kaltura.bb.settings.Settings,com.kaltura.bb.settings.SettingsPersister" %>
<% Settings settings = SettingsPersister.load(session); %>
<!DOCTYPE html>
<html>
<head><title>Common settings</title></head>
<body>
<h1>Common settings</h1>
<%@ include file="adminOnly.jspf" %>
<%@ include file="receipt.jspf" %>
<%-- The embed code goes out with its markup characters marked, as CommonSettingsServlet reads it. --%>
<form method="POST" action="<%= request.getContextPath() %>/CommonSettingsServlet"
      onsubmit="var code = this.moduleEmbedCode; code.value = code.value.replace(/</g, '_<_').replace(/>/g, '_>_').replace(/=/g, '_=_');">
    <label><input type="checkbox" name="dontCopyStudentsMedia" <%= settings.isDontCopyStudentsMedia() ? "checked" : "" %>> Don't copy students' media on course copy</label><br>
    <label><input type="checkbox" name="forceHttpRequests" <%= settings.isForceHttpRequests() ? "checked" : "" %>> Force http for course copy requests</label><br>
    <label><input type="checkbox" name="showDeepLink" <%= settings.isShowDeepLink() ? "checked" : "" %>> Show deep link</label><br>
    <label>Site name <input name="bbSiteName" value="<%= StringEscapeUtils.escapeHtml(settings.getBbSiteName()) %>"></label><br>
    <label>Module embed code<br><textarea name="moduleEmbedCode" rows="4" cols="60"><%= StringEscapeUtils.escapeHtml(StringUtils.defaultString(settings.getModuleEmbedCode())) %></textarea></label><br>
    <button type="submit">Save</button>
    <button type="submit" name="restoreDefaults" value="true">Restore defaults</button>
</form>
<a href="<%= request.getContextPath() %>/jsp/admin.jsp">Back</a>
</body>
</html>
