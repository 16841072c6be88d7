package blackboard.platform.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/** Stand-in for the Learn API: finds the session named by the request's session cookie. */
public class BbSessionManagerService {
    public static final String COOKIE = "bb_session";
    private final Map<String, BbSession> sessions = new ConcurrentHashMap<>();

    /** Starts a signed-in session; its id is the cookie value to set. */
    public BbSession login(String userName) {
        BbSession session = new BbSession(userName);
        sessions.put(session.getId(), session);
        return session;
    }

    /** The request's session, or a new unauthenticated one. */
    public BbSession getSession(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    return sessions.get(cookie.getValue());
                }
            }
        }
        return new BbSession(null);
    }
}
