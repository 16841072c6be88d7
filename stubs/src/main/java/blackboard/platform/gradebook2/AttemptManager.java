package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;
import blackboard.platform.security.authentication.BbSecurityException;

/** Stand-in for the Learn API: stores attempts for existing memberships and gradable items. */
public class AttemptManager {
    public long updateAttemptGrade(AttemptDetail attempt, Id membershipId, Id gradableItemId, Id groupAttemptId)
            throws BbSecurityException, PersistenceException {
        Store.get(Store.MEMBERSHIPS, membershipId);
        Store.get(Store.GRADABLE_ITEMS, gradableItemId);
        attempt.setOwner(membershipId, gradableItemId);
        Store.ATTEMPTS.add(attempt);
        System.out.println("[gradebook] attempt stored: membership " + membershipId.toExternalString()
                + ", item " + gradableItemId.toExternalString() + ", score " + attempt.getScore());
        return Store.ATTEMPTS.size();
    }
}
