package blackboard.portal.servlet;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;
import blackboard.portal.data.PortalExtraInfo;

/** Stand-in for the Learn API: portal records kept by key; an unknown key gives a new empty record. */
public class PortalUtil {
    public static PortalExtraInfo loadPortalExtraInfo(Id moduleId, Id userId, String key) throws PersistenceException {
        PortalExtraInfo stored = Store.EXTRA_INFOS.get(key);
        return stored != null ? stored : new PortalExtraInfo(key);
    }

    public static void savePortalExtraInfo(PortalExtraInfo info) throws PersistenceException {
        Store.EXTRA_INFOS.put(info.getKey(), info);
    }
}
