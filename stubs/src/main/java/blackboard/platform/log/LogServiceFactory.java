package blackboard.platform.log;

/** Stand-in for the Learn API. */
public class LogServiceFactory {
    private static final LogService INSTANCE = new LogService();

    public static LogService getInstance() {
        return INSTANCE;
    }
}
