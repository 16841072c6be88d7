package blackboard.platform.security;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

/** Stand-in for the Learn API: entitlements; a system administrator holds them all, others none. */
public class SecurityUtil {
    public static boolean userHasEntitlement(String entitlement) {
        User user = ContextManagerFactory.getInstance().getContext().getUser();
        return user != null && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN;
    }
}
