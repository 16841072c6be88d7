package blackboard.platform.context;

/** Stand-in for the Learn API. */
public class ContextManagerFactory {
    private static final ContextManager INSTANCE = new ContextManager();

    public static ContextManager getInstance() {
        return INSTANCE;
    }
}
