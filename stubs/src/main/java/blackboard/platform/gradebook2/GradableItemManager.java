package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Store;
import blackboard.platform.security.authentication.BbSecurityException;

/** Stand-in for the Learn API. */
public class GradableItemManager {
    public GradableItem getGradebookItem(Id id) throws KeyNotFoundException, BbSecurityException {
        return Store.get(Store.GRADABLE_ITEMS, id);
    }
}
