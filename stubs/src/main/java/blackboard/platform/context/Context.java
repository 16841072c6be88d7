package blackboard.platform.context;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.session.BbSession;

/** Stand-in for the Learn API: what a request is about: its session, user, course, content and membership. */
public class Context {
    private final BbSession session;
    private final User user;
    private final Course course;
    private final Id contentId;
    private final CourseMembership courseMembership;
    private final String requestUrl;

    public Context() {
        this(null, null, null, null, null, null);
    }

    public Context(BbSession session, User user, Course course, Id contentId, CourseMembership courseMembership, String requestUrl) {
        this.session = session;
        this.user = user;
        this.course = course;
        this.contentId = contentId;
        this.courseMembership = courseMembership;
        this.requestUrl = requestUrl;
    }

    public BbSession getSession() { return session; }
    public User getUser() { return user; }
    public Id getUserId() { return user == null ? null : user.getId(); }
    public Course getCourse() { return course; }
    public Id getCourseId() { return course == null ? null : course.getId(); }
    public Id getContentId() { return contentId; }
    public CourseMembership getCourseMembership() { return courseMembership; }
    public String getRequestUrl() { return requestUrl; }
}
