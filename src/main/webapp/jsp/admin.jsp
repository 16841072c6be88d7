<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map,org.apache.commons.lang.StringEscapeUtils,org.apache.commons.lang.StringUtils,com.kaltura.bb.settings.Settings,com.kaltura.bb.settings.SettingsPersister,com.kaltura.bb.util.BBLockVersion,com.kaltura.bb.util.KLog" %>
<% Settings settings = SettingsPersister.load(session); %>
<!DOCTYPE html>
<html>
<head><title>Video platform settings</title></head>
<body>
<h1>Video platform settings</h1>
<%@ include file="adminOnly.jspf" %>
<%@ include file="receipt.jspf" %>
<p>Version: <span id="version"><%= StringEscapeUtils.escapeHtml(BBLockVersion.get(session)) %></span></p>
<form method="POST" action="<%= request.getContextPath() %>/ConfigurationServlet">
    <label>KAF URL <input name="url" value="<%= StringEscapeUtils.escapeHtml(settings.getEndpoint().getUrl()) %>"></label><br>
    <label>Partner id <input name="partnerId" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString(settings.getEndpoint().getPartnerId())) %>"></label><br>
    <label>Admin secret <input name="adminSecret" value="<%= StringEscapeUtils.escapeHtml(settings.getEndpoint().getAdminSecret()) %>"></label><br>
    <label><input type="checkbox" name="allowStudentsUnavailablePublish" <%= settings.isAllowStudentsUnavailablePublish() ? "checked" : "" %>> Allow students to publish to unavailable courses</label><br>
    <label><input type="checkbox" name="enableSecurityCheck" <%= settings.isEnableSecurityCheck() ? "checked" : "" %>> Check course access before playing media</label><br>
    <label><input type="checkbox" name="showMediaTitle" <%= settings.isShowMediaTitle() ? "checked" : "" %>> Show the media title above embedded media</label><br>
    <label>Context id <select name="contextIdType">
<% for (Map.Entry<String, Settings.ContextIdType> type : settings.getContextIdTypeMap().entrySet()) { %>
        <option value="<%= StringEscapeUtils.escapeHtml(type.getKey()) %>" <%= type.getValue() == settings.getContextIdType() ? "selected" : "" %>><%= StringEscapeUtils.escapeHtml(type.getKey()) %></option>
<% } %>
    </select></label><br>
    <label><input type="checkbox" name="debugLog" <%= KLog.isDebugEnabled() ? "checked" : "" %>> Debug logging</label><br>
    <button type="submit">Save</button>
</form>
<ul>
    <li><a href="<%= request.getContextPath() %>/jsp/commonSettings.jsp">Common settings</a></li>
    <li><a href="<%= request.getContextPath() %>/jsp/rolesMapping.jsp">Role mapping</a></li>
    <li><a href="<%= request.getContextPath() %>/MigrationServlet?forceBegin=true">Migrate the pre-KAF settings</a></li>
    <li><a href="<%= request.getContextPath() %>/SyncCategoriesNamesMigrationServlet">Rename and copy the course categories</a></li>
</ul>
</body>
</html>
