package blackboard.platform.cx.component;

import blackboard.persist.Id;

/** Stand-in for the Learn API: one course copy: its source and destination courses and its log. */
public class CopyControl {
    private final Id sourceCourseId;
    private final Id destinationCourseId;
    private final CxComponentLogger logger = new CxComponentLogger();

    public CopyControl(Id sourceCourseId, Id destinationCourseId) {
        this.sourceCourseId = sourceCourseId;
        this.destinationCourseId = destinationCourseId;
    }

    public Id getSourceCourseId() { return sourceCourseId; }
    public Id getDestinationCourseId() { return destinationCourseId; }
    public CxComponentLogger getLogger() { return logger; }
}
