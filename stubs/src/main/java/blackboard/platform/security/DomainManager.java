package blackboard.platform.security;

import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Learn API: a user's system roles, the primary one and the secondary ones. */
public class DomainManager {
    public List<SystemRole> getDefaultDomainRolesForUser(String userName) throws PersistenceException {
        blackboard.data.user.User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
        List<SystemRole> roles = new ArrayList<>();
        roles.add(new SystemRole(user.getSystemRole().getIdentifier()));
        for (String identifier : user.getSecondarySystemRoles()) {
            roles.add(new SystemRole(identifier));
        }
        return roles;
    }
}
