/*
 * Duration type and dates have no setters here, so they stay CONTINUOUS and null.
 */
package blackboard.data.course;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/** Stand-in for the Learn API: a course. */
public class Course {
    public static final DataType DATA_TYPE = new DataType(Course.class);

    public enum Duration {
        CONTINUOUS, DATE_RANGE
    }

    private Id id;
    private String courseId;
    private String batchUid;
    private String title;
    private boolean isAvailable = true;
    private boolean allowGuests;
    private Duration durationType = Duration.CONTINUOUS;
    private Calendar startDate;
    private Calendar endDate;

    public Id getId() { return id; }
    public void setId(Id id) { this.id = id; }
    public String getCourseId() { return courseId; }
    public void setCourseId(String courseId) { this.courseId = courseId; }
    public String getBatchUid() { return batchUid; }
    public void setBatchUid(String batchUid) { this.batchUid = batchUid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean getIsAvailable() { return isAvailable; }
    public void setIsAvailable(boolean isAvailable) { this.isAvailable = isAvailable; }
    public boolean getAllowGuests() { return allowGuests; }
    public void setAllowGuests(boolean allowGuests) { this.allowGuests = allowGuests; }
    public Duration getDurationType() { return durationType; }
    public Calendar getStartDate() { return startDate; }
    public Calendar getEndDate() { return endDate; }
}
