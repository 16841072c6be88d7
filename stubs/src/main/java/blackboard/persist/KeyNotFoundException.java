package blackboard.persist;

/** Stand-in for the Learn API: no object has the id or name asked for. */
public class KeyNotFoundException extends PersistenceException {
    public KeyNotFoundException(String message) {
        super(message);
    }
}
