package blackboard.platform.session;

/** Stand-in for the Learn API. */
public class BbSessionManagerServiceFactory {
    private static final BbSessionManagerService INSTANCE = new BbSessionManagerService();

    public static BbSessionManagerService getInstance() {
        return INSTANCE;
    }
}
