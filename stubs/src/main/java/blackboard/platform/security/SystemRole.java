package blackboard.platform.security;

/** Stand-in for the Learn API: a system role held in a domain. */
public class SystemRole {
    private final String identifier;

    public SystemRole(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
