package blackboard.portal.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Learn API: a string map kept with a portal record. */
public class ExtraInfo {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }
}
