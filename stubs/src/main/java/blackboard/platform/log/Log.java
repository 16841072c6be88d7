package blackboard.platform.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/** Stand-in for the Learn API: a log file that takes messages at or above its verbosity. */
public class Log {
    private final String path;
    private volatile LogService.Verbosity verbosityLevel;

    public Log(String path, LogService.Verbosity verbosityLevel) {
        this.path = path;
        this.verbosityLevel = verbosityLevel;
    }

    public LogService.Verbosity getVerbosityLevel() {
        return verbosityLevel;
    }

    public void setVerbosityLevel(LogService.Verbosity verbosityLevel) {
        this.verbosityLevel = verbosityLevel;
    }

    public void log(String message, LogService.Verbosity level) {
        log(message, null, level);
    }

    public synchronized void log(String message, Throwable th, LogService.Verbosity level) {
        if (level.compareTo(verbosityLevel) < 0) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(path, true))) {
            out.println(LocalDateTime.now() + " " + level + " " + message);
            if (th != null) {
                th.printStackTrace(out);
            }
        } catch (IOException e) {
            System.out.println(level + " " + message);
        }
    }
}
