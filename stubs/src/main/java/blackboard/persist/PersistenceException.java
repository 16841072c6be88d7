package blackboard.persist;

/** Stand-in for the Learn API: a failed load or save. */
public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }
}
