package blackboard.platform.security.authentication;

/** Stand-in for the Learn API: an action refused by security. */
public class BbSecurityException extends Exception {
    public BbSecurityException(String message) {
        super(message);
    }
}
