package blackboard.platform.cx.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Learn API: the log of one course copy, kept for the page that runs it. */
public class CxComponentLogger {
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public void logInfo(String message) {
        lines.add("INFO: " + message);
    }

    public void logError(String message) {
        lines.add("ERROR: " + message);
    }

    public List<String> getLines() {
        return lines;
    }
}
