package blackboard.data.role;

import blackboard.data.course.CourseMembership;

/** Stand-in for the Learn API: role tests. */
public class RoleUtil {
    public static boolean isStudentRole(CourseMembership.Role role) {
        return role == CourseMembership.Role.STUDENT;
    }
}
