/*
 * Each lookup scans every stored membership; loadByCourseAndUserId returns the first match in map
 * order and throws KeyNotFoundException when none matches.
 */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;

import java.util.List;

/** Stand-in for the Learn API: loads course memberships from the in-memory store. */
public class CourseMembershipDbLoader {
    public static class Default {
        private static final CourseMembershipDbLoader INSTANCE = new CourseMembershipDbLoader();

        public static CourseMembershipDbLoader getInstance() {
            return INSTANCE;
        }
    }

    public BbList<CourseMembership> loadByUserId(Id userId) throws PersistenceException {
        BbList<CourseMembership> result = new BbList<>();
        for (CourseMembership membership : Store.MEMBERSHIPS.values()) {
            if (membership.getUserId().equals(userId)) {
                result.add(membership);
            }
        }
        return result;
    }

    public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException {
        for (CourseMembership membership : Store.MEMBERSHIPS.values()) {
            if (membership.getUserId().equals(userId) && membership.getCourseId().equals(courseId)) {
                return membership;
            }
        }
        throw new KeyNotFoundException("No membership of user " + userId + " in course " + courseId);
    }

    public BbList<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles) throws PersistenceException {
        BbList<CourseMembership> result = new BbList<>();
        for (CourseMembership membership : Store.MEMBERSHIPS.values()) {
            if (membership.getCourseId().equals(courseId) && roles.contains(membership.getRole())) {
                result.add(membership);
            }
        }
        return result;
    }
}
