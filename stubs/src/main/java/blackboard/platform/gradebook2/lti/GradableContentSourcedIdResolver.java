package blackboard.platform.gradebook2.lti;

import blackboard.persist.Id;

/** Stand-in for the Learn API: the LTI result sourced id of a membership's grade in a gradable item. */
public class GradableContentSourcedIdResolver {
    public static String toSourcedId(Id membershipId, Id gradableItemId) {
        return "bbcm" + membershipId.toExternalString() + "gi" + gradableItemId.toExternalString();
    }
}
