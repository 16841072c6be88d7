package blackboard.platform.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Learn API: named logs, each appending to its own file. */
public class LogService {
    public enum Verbosity {
        DEBUG, INFORMATION, WARNING, ERROR
    }

    private final Map<String, Log> logs = new ConcurrentHashMap<>();

    public void defineNewFileLog(String name, String path, Verbosity level, boolean flag) {
        logs.put(name, new Log(path, level));
    }

    public Log getConfiguredLog(String name) {
        return logs.get(name);
    }
}
