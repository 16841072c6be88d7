package blackboard.data.role;

/** Stand-in for the Learn API: an institution (portal) role. */
public class PortalRole {
    private final String roleID;

    public PortalRole(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleID() {
        return roleID;
    }

    public String getRoleName() {
        return roleID.charAt(0) + roleID.substring(1).toLowerCase();
    }
}
