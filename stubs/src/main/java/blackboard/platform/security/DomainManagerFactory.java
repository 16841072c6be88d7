package blackboard.platform.security;

/** Stand-in for the Learn API. */
public class DomainManagerFactory {
    private static final DomainManager INSTANCE = new DomainManager();

    public static DomainManager getInstance() {
        return INSTANCE;
    }
}
