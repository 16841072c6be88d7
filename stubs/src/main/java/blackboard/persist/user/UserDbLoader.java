/*
 * loadByUserName scans all stored users and throws KeyNotFoundException on no match.
 */
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Store;

/** Stand-in for the Learn API: loads users from the in-memory store. */
public class UserDbLoader {
    public static class Default {
        private static final UserDbLoader INSTANCE = new UserDbLoader();

        public static UserDbLoader getInstance() {
            return INSTANCE;
        }
    }

    public User loadById(Id id) throws KeyNotFoundException {
        return Store.get(Store.USERS, id);
    }

    public User loadByUserName(String userName) throws KeyNotFoundException {
        for (User user : Store.USERS.values()) {
            if (user.getUserName().equals(userName)) {
                return user;
            }
        }
        throw new KeyNotFoundException("No user named " + userName);
    }
}
