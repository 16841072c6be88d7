package blackboard.platform.gradebook2;

/** Stand-in for the Learn API. */
public class GradebookManagerFactory {
    private static final GradableItemManager ITEMS = new GradableItemManager();
    private static final AttemptManager ATTEMPTS = new AttemptManager();

    public static GradableItemManager getGradableItemManagerWithoutSecurityCheck() {
        return ITEMS;
    }

    public static AttemptManager getAttemptManagerWithoutSecurityCheck() {
        return ATTEMPTS;
    }
}
