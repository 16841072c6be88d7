package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;

/** Stand-in for the Learn API: loads content items from the in-memory store. */
public class ContentDbLoader {
    public static class Default {
        private static final ContentDbLoader INSTANCE = new ContentDbLoader();

        public static ContentDbLoader getInstance() {
            return INSTANCE;
        }
    }

    public Content loadById(Id id) throws KeyNotFoundException {
        return Store.get(Store.CONTENTS, id);
    }

    /** The stored children themselves, in id order; the folder must exist. */
    public BbList<Content> loadAvailableChildren(Id parentId, Id userId, boolean flag) throws PersistenceException {
        loadById(parentId);
        BbList<Content> result = new BbList<>();
        for (Content content : Store.CONTENTS.values()) {
            if (parentId.equals(content.getParentId())) {
                result.add(content);
            }
        }
        result.sort((a, b) -> a.getId().compareTo(b.getId()));
        return result;
    }
}
