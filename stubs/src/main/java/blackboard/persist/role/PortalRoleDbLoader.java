/*
 * Builds roles from the stored User's institutionRole and secondary role strings.
 */
package blackboard.persist.role;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

/** Stand-in for the Learn API: loads a user's institution roles. */
public class PortalRoleDbLoader {
    public static class Default {
        private static final PortalRoleDbLoader INSTANCE = new PortalRoleDbLoader();

        public static PortalRoleDbLoader getInstance() {
            return INSTANCE;
        }
    }

    public PortalRole loadPrimaryRoleByUserId(Id userId) throws PersistenceException {
        return new PortalRole(UserDbLoader.Default.getInstance().loadById(userId).getInstitutionRole());
    }

    public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId) throws PersistenceException {
        BbList<PortalRole> roles = new BbList<>();
        for (String roleId : UserDbLoader.Default.getInstance().loadById(userId).getSecondaryInstitutionRoles()) {
            roles.add(new PortalRole(roleId));
        }
        return roles;
    }
}
