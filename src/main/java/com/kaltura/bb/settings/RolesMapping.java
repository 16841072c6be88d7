/*
 * Holds the tables that translate Blackboard system, institution and course role identifiers into
 * LTI roles, along with flags for sending administrator, secondary and system roles. Each table
 * maps a role identifier to a map of LtiRole to Boolean, so one identifier can carry several LTI
 * roles. getDefault builds a fully populated instance. Otherwise the fields stay null or false
 * until the setters fill them. Settings is read from JSON by Jackson, which fills this class
 * through its getter and setter pairs.
 */
package com.kaltura.bb.settings;

import blackboard.data.user.User;

import com.kaltura.bb.util.KLog;

import java.util.HashMap;
import java.util.Map;

public class RolesMapping {

    /**
     * Identifier of the system role that getDefault maps to Instructor. It must be one of the
     * identifiers returned by User.SystemRole.getValues(), or the lookup in getDefault yields null
     * and throws.
     */
    public static final String ADMIN_SYSTEM_ROLE_IDENTIFIER = "Z";

    /**
     * Each table is keyed by the role identifier, and each inner entry pairs an LtiRole with a
     * flag.
     */
    private Map<String, Map<LtiRole, Boolean>> systemRoleMapping;
    private Map<String, Map<LtiRole, Boolean>> institutionRoleMapping;
    private Map<String, Map<LtiRole, Boolean>> courseRoleMapping;

    private boolean sendAdministratorRole;
    private boolean applaySecondaryRole;

    /**
     * This flag and the next one are primitive, so they read false until their setters run.
     * getDefault sets neither of them.
     */
    private boolean sendSystemRoles;     /* this variable have no default value! */
    private boolean applaySystemRolesToSeconderyRoles;   /* this variable have no default value! */

    public boolean isSendSystemRoles() {
        return sendSystemRoles;
    }

    public void setSendSystemRoles(boolean sendSystemRoles) {
        this.sendSystemRoles = sendSystemRoles;
    }

    public void setApplaySystemRolesToSeconderyRoles(boolean applaySystemRolesToSeconderyRoles) {
        this.applaySystemRolesToSeconderyRoles = applaySystemRolesToSeconderyRoles;
    }

    public boolean isApplaySystemRolesToSeconderyRoles() {
        return applaySystemRolesToSeconderyRoles;
    }

    /**
     * The LTI roles that a Blackboard role can be mapped to. Jackson writes enum map keys by
     * constant name, so renaming a constant changes which stored entries are recognised.
     */
    public enum LtiRole {
        Instructor, ContentDeveloper, TeachingAssistant, Learner, Mentor
    }

    /**
     * Builds the default mapping. It turns on the administrator and secondary role flags and gives
     * every system role an empty inner map, with only the administrator role mapped to Instructor.
     * It also fills three institution roles and six course roles.
     */
    public static RolesMapping getDefault() {
        KLog.debug("RolesMapping getDefault()");
        RolesMapping mapping = new RolesMapping();

        mapping.setSendAdministratorRole(true);
        mapping.setApplaySecondaryRole(true);

        mapping.setSystemRoleMapping(new HashMap<String, Map<LtiRole, Boolean>>());
        // Creating a map for each system role up front means getSystemRoleMapping().get(id)
        // returns a map, not null, for every identifier Blackboard lists. Callers can then add
        // entries without a null check.
        for (User.SystemRole role : User.SystemRole.getValues()) {
            mapping.getSystemRoleMapping().put(role.getIdentifier(), new HashMap<LtiRole, Boolean>());
        }
        mapping.getSystemRoleMapping().get(ADMIN_SYSTEM_ROLE_IDENTIFIER).put(LtiRole.Instructor, true);

        mapping.setInstitutionRoleMapping(new HashMap<String, Map<LtiRole, Boolean>>());
        // Institution roles are keyed by name. FACULTY maps to Instructor, while STUDENT and GUEST
        // both map to Learner.
        mapping.getInstitutionRoleMapping().put("FACULTY", new HashMap<LtiRole, Boolean>());
        mapping.getInstitutionRoleMapping().get("FACULTY").put(LtiRole.Instructor, true);
        mapping.getInstitutionRoleMapping().put("STUDENT", new HashMap<LtiRole, Boolean>());
        mapping.getInstitutionRoleMapping().get("STUDENT").put(LtiRole.Learner, true);
        mapping.getInstitutionRoleMapping().put("GUEST", new HashMap<LtiRole, Boolean>());
        mapping.getInstitutionRoleMapping().get("GUEST").put(LtiRole.Learner, true);


        mapping.setCourseRoleMapping(new HashMap<String, Map<LtiRole, Boolean>>());

        // Course roles use one-letter codes. The second put for B replaces the first map with an
        // identical one, so B ends up with ContentDeveloper only.
        mapping.getCourseRoleMapping().put("B", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("B").put(LtiRole.ContentDeveloper, true);
        mapping.getCourseRoleMapping().put("B", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("B").put(LtiRole.ContentDeveloper, true);
        // G and T both give TeachingAssistant, and S and U both give Learner. P is the only course
        // code that gives Instructor.
        mapping.getCourseRoleMapping().put("G", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("G").put(LtiRole.TeachingAssistant, true);
        mapping.getCourseRoleMapping().put("P", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("P").put(LtiRole.Instructor, true);
        mapping.getCourseRoleMapping().put("S", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("S").put(LtiRole.Learner, true);
        mapping.getCourseRoleMapping().put("T", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("T").put(LtiRole.TeachingAssistant, true);
        mapping.getCourseRoleMapping().put("U", new HashMap<LtiRole, Boolean>());
        mapping.getCourseRoleMapping().get("U").put(LtiRole.Learner, true);

        return mapping;
    }

    /**
     * Returns the stored map itself, so edits made through it change this mapping.
     */
    public Map<String, Map<LtiRole, Boolean>> getSystemRoleMapping() {
        return systemRoleMapping;
    }

    public void setSystemRoleMapping(Map<String, Map<LtiRole, Boolean>> systemRoleMapping) {
        this.systemRoleMapping = systemRoleMapping;
    }

    public Map<String, Map<LtiRole, Boolean>> getInstitutionRoleMapping() {
        return institutionRoleMapping;
    }

    public void setInstitutionRoleMapping(Map<String, Map<LtiRole, Boolean>> institutionRoleMapping) {
        this.institutionRoleMapping = institutionRoleMapping;
    }

    public Map<String, Map<LtiRole, Boolean>> getCourseRoleMapping() {
        return courseRoleMapping;
    }

    public void setCourseRoleMapping(Map<String, Map<LtiRole, Boolean>> courseRoleMapping) {
        this.courseRoleMapping = courseRoleMapping;
    }

    public boolean isSendAdministratorRole() {
        return sendAdministratorRole;
    }

    public void setSendAdministratorRole(boolean sendAdministratorRole) {
        this.sendAdministratorRole = sendAdministratorRole;
    }

    public boolean isApplaySecondaryRole() { return applaySecondaryRole; }

    public void setApplaySecondaryRole(boolean applaySecondaryRole) { this.applaySecondaryRole = applaySecondaryRole; }

}
