package blackboard.base;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the Learn API: a list of loaded objects. */
public class BbList<T> extends ArrayList<T> {
    public BbList() {
    }

    public BbList(Collection<? extends T> items) {
        super(items);
    }
}
