/*
 * Saves the admin role-mapping form into the plug-in settings. Only users with the
 * system.buildingblocks.VIEW entitlement get a response. The request either restores the default
 * mapping or rebuilds three tables, for system, institution and course roles, from checkbox
 * parameters and sets four flags. The settings are then persisted and the request is forwarded to
 * a result JSP. Any failure shows a red message and forwards to admin.jsp.
 */
package com.kaltura.bb.servlet;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.security.SecurityUtil;

import com.kaltura.bb.settings.RolesMapping;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({"serial"})
public class RoleMappingConfigurationServlet extends HttpServlet {
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
        // Without the entitlement, nothing is saved, written or forwarded.
        if(SecurityUtil.userHasEntitlement("system.buildingblocks.VIEW")) {
            String targetJsp;
            try {
                Settings settings = SettingsPersister.load(request.getSession());
                BBUtil.printVersion();
                // restoreDefaults replaces the whole mapping with the default and ignores every
                // other form parameter.
                if (request.getParameter("restoreDefaults") != null) {
                    settings.setRolesMapping(RolesMapping.getDefault());
                    targetJsp = "jsp/defaultsRestored.jsp?jsp=rolesMapping.jsp";
                } else {
                    User.SystemRole[] systemRoles = User.SystemRole.getValues();
                    ArrayList<String> rolesIdentifiers = new ArrayList<String>();
                    for (User.SystemRole role : systemRoles) {
                        rolesIdentifiers.add(role.getIdentifier());
                    }
                    // System roles are keyed by their identifier, with parameters prefixed
                    // "system_".
                    handleRoles(request, "system_", settings.getRolesMapping().getSystemRoleMapping(),
                        rolesIdentifiers.toArray(new String[rolesIdentifiers.size()]));
                    User.InstRole[] instRoles = User.InstRole.getValues();
                    String[] instRolesStr = new String[instRoles.length];
                    for (int i = 0; i < instRoles.length; i++) {
                        // Institution roles use getFieldName rather than getIdentifier, so their
                        // parameter names follow the field name.
                        instRolesStr[i] = instRoles[i].getFieldName();
                    }
                    handleRoles(request, "institution_", settings.getRolesMapping().getInstitutionRoleMapping(),
                        instRolesStr);
                    CourseMembership.Role[] courseRoles = CourseMembership.Role.getValues();
                    String[] courseRolesStr = new String[courseRoles.length];
                    for (int i = 0; i < courseRoles.length; i++) {
                        courseRolesStr[i] = courseRoles[i].getIdentifier();
                    }
                    handleRoles(request, "course_", settings.getRolesMapping().getCourseRoleMapping(), courseRolesStr);
                    // These are checkboxes: a missing parameter means false, so an unchecked box
                    // turns its flag off.
                    settings.getRolesMapping()
                        .setSendAdministratorRole(request.getParameter("sendAdministratorRole") != null);
                    settings.getRolesMapping()
                        .setApplaySecondaryRole(request.getParameter("applaySecondaryRole") != null);
                    // Send System Role:
                    settings.getRolesMapping().setSendSystemRoles(request.getParameter("sendSystemRole") != null);
                    // Apply system role mapping to secondary roles:
                    settings.getRolesMapping().setApplaySystemRolesToSeconderyRoles(request.getParameter("applySystemToSecondaryRole") != null);
                    targetJsp = "jsp/admin.jsp";
                }
                // Persisting happens in both branches; if it throws, the green message is skipped
                // and the catch block reports the error.
                SettingsPersister.persist(settings);
                BBUtil.showGreenLine(request, "Settings successfully updated");
            } catch (Exception ex) {
                BBUtil.showRedLine(request, "There was a problem saving the settings. Please check the logs.", ex);
                // After an error the request goes to admin.jsp, even when defaults were being
                // restored.
                targetJsp = "jsp/admin.jsp";
            }
            RequestDispatcher rd = request.getRequestDispatcher(targetJsp);
            rd.forward(request, response);
        }
	}

    // Rebuilds one role table from the form. For each role and each LtiRole, it stores true when
    // the parameter prefix + role + "_" + ltiRole.name() is present and false otherwise. For
    // example, prefix "course_", role "R" and LtiRole constant L check the parameter "course_R_L".
    // Every role ends up with an entry for every LtiRole.
    private void handleRoles(HttpServletRequest request, String prefix, Map<String, Map<RolesMapping.LtiRole, Boolean>> rolesToSave,
        String[] roles) {
        // Clearing first removes roles that no longer appear in the platform's role list.
        rolesToSave.clear();
        for (String role : roles) {
            for (RolesMapping.LtiRole ltiRole : RolesMapping.LtiRole.values()) {
                // The inner map is created on the first LtiRole of each role and then reused for
                // the rest.
                Map<RolesMapping.LtiRole, Boolean> map = rolesToSave.get(role);
                if (map == null) {
                    map = new HashMap<RolesMapping.LtiRole, Boolean>();
                    rolesToSave.put(role, map);
                }
                if (request.getParameter(prefix + role + "_" + ltiRole.name()) != null) {
                    map.put(ltiRole, true);
                } else {
                    map.put(ltiRole, false);
                }
            }
        }
    }
}
