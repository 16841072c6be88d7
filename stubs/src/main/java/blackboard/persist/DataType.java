package blackboard.persist;

/** Stand-in for the Learn API: the type of the objects an Id names. */
public class DataType {
    private final Class<?> type;

    public DataType(Class<?> type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
