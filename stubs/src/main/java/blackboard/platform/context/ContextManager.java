package blackboard.platform.context;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the Learn API: builds and keeps the current thread's Context. */
public class ContextManager {
    private final ThreadLocal<Context> current = new ThreadLocal<>();

    /** Builds the request's Context from its session and its course_id and content_id parameters. */
    public Context setContext(HttpServletRequest request) {
        BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
        User user = null;
        Course course = null;
        CourseMembership membership = null;
        try {
            user = session.isAuthenticated() ? UserDbLoader.Default.getInstance().loadByUserName(session.getUserName()) : null;
        } catch (PersistenceException e) {
            user = null;
        }
        try {
            course = CourseDbLoader.Default.getInstance().loadById(Id.toId(Course.DATA_TYPE, request.getParameter("course_id")));
            membership = user == null ? null : CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), user.getId());
        } catch (PersistenceException e) {
            membership = null;
        }
        Id contentId = Id.toId(Content.DATA_TYPE, request.getParameter("content_id"));
        Context context = new Context(session, user, course, contentId, membership, request.getRequestURL().toString());
        current.set(context);
        return context;
    }

    /** The current request's Context, or an empty one outside a request. */
    public Context getContext() {
        Context context = current.get();
        return context == null ? new Context() : context;
    }

    public void releaseContext() {
        current.remove();
    }
}
