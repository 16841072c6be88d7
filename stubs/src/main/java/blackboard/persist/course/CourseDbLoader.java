/*
 * loadAllCourses copies the map's values, in no fixed order.
 */
package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;

/** Stand-in for the Learn API: loads courses from the in-memory store. */
public class CourseDbLoader {
    public static class Default {
        private static final CourseDbLoader INSTANCE = new CourseDbLoader();

        public static CourseDbLoader getInstance() {
            return INSTANCE;
        }
    }

    public Course loadById(Id id) throws KeyNotFoundException {
        return Store.get(Store.COURSES, id);
    }

    public BbList<Course> loadAllCourses() throws PersistenceException {
        return new BbList<>(Store.COURSES.values());
    }
}
