/*
 * SystemRole.fromIdentifier maps an unknown identifier to NONE instead of throwing, unlike
 * CourseMembership.Role; a new user starts as USER with empty secondary role lists and no
 * institution role.
 */
package blackboard.data.user;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Learn API: a user, with the system role and institution roles the host's seed gives. */
public class User {
    public enum SystemRole {
        SYSTEM_ADMIN("Z"), COURSE_CREATOR("C"), USER("N"), GUEST("G"), NONE("X");

        private final String identifier;

        SystemRole(String identifier) {
            this.identifier = identifier;
        }

        public static SystemRole[] getValues() {
            return values();
        }

        public static SystemRole fromIdentifier(String identifier) {
            for (SystemRole role : values()) {
                if (role.identifier.equals(identifier)) {
                    return role;
                }
            }
            return NONE;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    /** Institution roles; the field names are the portal roles' ids. */
    public enum InstRole {
        FACULTY, STAFF, STUDENT, ALUMNI, GUEST, NONE;

        public static InstRole[] getValues() {
            return values();
        }

        public String getFieldName() {
            return name();
        }
    }

    private Id id;
    private String userName;
    private String givenName;
    private String familyName;
    private String emailAddress;
    private SystemRole systemRole = SystemRole.USER;
    private String institutionRole;
    private List<String> secondaryInstitutionRoles = new ArrayList<>();
    private List<String> secondarySystemRoles = new ArrayList<>();

    public Id getId() { return id; }
    public void setId(Id id) { this.id = id; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public SystemRole getSystemRole() { return systemRole; }
    public void setSystemRole(SystemRole systemRole) { this.systemRole = systemRole; }
    public String getInstitutionRole() { return institutionRole; }
    public void setInstitutionRole(String institutionRole) { this.institutionRole = institutionRole; }
    public List<String> getSecondaryInstitutionRoles() { return secondaryInstitutionRoles; }
    public List<String> getSecondarySystemRoles() { return secondarySystemRoles; }

    public boolean isGuest() {
        return systemRole == SystemRole.GUEST;
    }
}
