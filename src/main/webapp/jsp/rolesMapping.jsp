<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map,blackboard.data.course.CourseMembership,blackboard.data.user.User,com.kaltura.bb.settings.RolesMapping,com.kaltura.bb.settings.Settings,com.kaltura.bb.settings.SettingsPersister" %>
<%!
    // One row of check boxes, one per LTI role, named prefix + role + "_" + LTI role.
    private String row(String prefix, String role, Map<String, Map<RolesMapping.LtiRole, Boolean>> mapping) {
        StringBuilder sb = new StringBuilder("<tr><th>").append(role).append("</th>");
        Map<RolesMapping.LtiRole, Boolean> granted = mapping.get(role);
        for (RolesMapping.LtiRole ltiRole : RolesMapping.LtiRole.values()) {
            boolean checked = granted != null && Boolean.TRUE.equals(granted.get(ltiRole));
            sb.append("<td><input type=\"checkbox\" name=\"").append(prefix).append(role).append('_').append(ltiRole.name())
              .append('"').append(checked ? " checked" : "").append("></td>");
        }
        return sb.append("</tr>").toString();
    }
%>
<% RolesMapping mapping = SettingsPersister.load(session).getRolesMapping(); %>
<!DOCTYPE html>
<html>
<head><title>Role mapping</title></head>
<body>
<h1>Role mapping</h1>
<%@ include file="adminOnly.jspf" %>
<%@ include file="receipt.jspf" %>
<form method="POST" action="<%= request.getContextPath() %>/RoleMappingConfigurationServlet">
<table>
    <tr><th></th><% for (RolesMapping.LtiRole ltiRole : RolesMapping.LtiRole.values()) { %><th><%= ltiRole.name() %></th><% } %></tr>
    <tr><th colspan="6">System roles</th></tr>
<% for (User.SystemRole role : User.SystemRole.getValues()) { %><%= row("system_", role.getIdentifier(), mapping.getSystemRoleMapping()) %><% } %>
    <tr><th colspan="6">Institution roles</th></tr>
<% for (User.InstRole role : User.InstRole.getValues()) { %><%= row("institution_", role.getFieldName(), mapping.getInstitutionRoleMapping()) %><% } %>
    <tr><th colspan="6">Course roles</th></tr>
<% for (CourseMembership.Role role : CourseMembership.Role.getValues()) { %><%= row("course_", role.getIdentifier(), mapping.getCourseRoleMapping()) %><% } %>
</table>
    <label><input type="checkbox" name="sendAdministratorRole" <%= mapping.isSendAdministratorRole() ? "checked" : "" %>> Send the administrator role</label><br>
    <label><input type="checkbox" name="applaySecondaryRole" <%= mapping.isApplaySecondaryRole() ? "checked" : "" %>> Apply secondary institution roles</label><br>
    <label><input type="checkbox" name="sendSystemRole" <%= mapping.isSendSystemRoles() ? "checked" : "" %>> Send system roles</label><br>
    <label><input type="checkbox" name="applySystemToSecondaryRole" <%= mapping.isApplaySystemRolesToSeconderyRoles() ? "checked" : "" %>> Apply system role mapping to secondary roles</label><br>
    <button type="submit">Save</button>
    <button type="submit" name="restoreDefaults" value="true">Restore defaults</button>
</form>
<a href="<%= request.getContextPath() %>/jsp/admin.jsp">Back</a>
</body>
</html>
