/*
 * fromIdentifier matches identifiers exactly and throws on an unknown one; getLtiRole gives the
 * fixed LTI name each role maps to.
 */
package blackboard.data.course;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/** Stand-in for the Learn API: a user's membership in a course, with its course role. */
public class CourseMembership {
    public static final DataType DATA_TYPE = new DataType(CourseMembership.class);

    public enum Role {
        INSTRUCTOR("P", "Instructor"), TEACHING_ASSISTANT("T", "TeachingAssistant"), COURSE_BUILDER("B", "ContentDeveloper"),
        GRADER("G", "TeachingAssistant"), STUDENT("S", "Learner"), GUEST("U", "Learner");

        private final String identifier;
        private final String ltiRole;

        Role(String identifier, String ltiRole) {
            this.identifier = identifier;
            this.ltiRole = ltiRole;
        }

        public static Role[] getValues() {
            return values();
        }

        public static Role fromIdentifier(String identifier) {
            for (Role role : values()) {
                if (role.identifier.equals(identifier)) {
                    return role;
                }
            }
            throw new IllegalArgumentException("Unknown course role " + identifier);
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getFieldName() {
            return name();
        }

        /** The LTI role a launch names for this course role. */
        public String getLtiRole() {
            return ltiRole;
        }
    }

    private Id id;
    private Id courseId;
    private Id userId;
    private Role role;

    public Id getId() { return id; }
    public void setId(Id id) { this.id = id; }
    public Id getCourseId() { return courseId; }
    public void setCourseId(Id courseId) { this.courseId = courseId; }
    public Id getUserId() { return userId; }
    public void setUserId(Id userId) { this.userId = userId; }
    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }

    @Override
    public String toString() {
        return "CourseMembership(" + id + ", " + role + ")";
    }
}
