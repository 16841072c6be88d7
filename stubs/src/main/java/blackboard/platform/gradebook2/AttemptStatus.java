package blackboard.platform.gradebook2;

/** Stand-in for the Learn API. */
public enum AttemptStatus {
    NOT_ATTEMPTED, IN_PROGRESS, NEEDS_GRADING, COMPLETED
}
