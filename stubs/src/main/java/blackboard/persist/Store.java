/*
 * Static maps shared by the whole JVM, so tests must clear what they rely on; get throws
 * KeyNotFoundException for a null or unset id.
 */
package blackboard.persist;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Learn API: the in-memory data behind the loaders, keyed by external id, filled by the host. */
public class Store {
    public static final Map<String, blackboard.data.user.User> USERS = new ConcurrentHashMap<>();
    public static final Map<String, blackboard.data.course.Course> COURSES = new ConcurrentHashMap<>();
    public static final Map<String, blackboard.data.course.CourseMembership> MEMBERSHIPS = new ConcurrentHashMap<>();
    public static final Map<String, blackboard.data.content.Content> CONTENTS = new ConcurrentHashMap<>();
    public static final Map<String, blackboard.platform.gradebook2.GradableItem> GRADABLE_ITEMS = new ConcurrentHashMap<>();
    public static final Map<String, blackboard.portal.data.PortalExtraInfo> EXTRA_INFOS = new ConcurrentHashMap<>();
    public static final List<blackboard.platform.gradebook2.AttemptDetail> ATTEMPTS = new CopyOnWriteArrayList<>();

    /** The object under the id, or KeyNotFoundException. */
    public static <T> T get(Map<String, T> map, Id id) throws KeyNotFoundException {
        T found = id == null || !id.isSet() ? null : map.get(id.toExternalString());
        if (found == null) {
            throw new KeyNotFoundException("No object with id " + id);
        }
        return found;
    }
}
