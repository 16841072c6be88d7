package blackboard.platform.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Learn API: a Learn session; signed in when it has a user name. */
public class BbSession {
    private final String id = UUID.randomUUID().toString();
    private final String userName;
    private final Map<String, String> globalKeys = new ConcurrentHashMap<>();

    public BbSession(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public boolean isAuthenticated() {
        return userName != null;
    }

    public String getUserName() {
        return userName;
    }

    public String getGlobalKey(String key) {
        return globalKeys.get(key);
    }

    public void setGlobalKey(String key, String value) {
        globalKeys.put(key, value);
    }
}
