package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.Calendar;

/** Stand-in for the Learn API: one graded attempt. */
public class AttemptDetail {
    private Calendar attemptDate;
    private AttemptStatus status;
    private String grade;
    private double score;
    private Id membershipId;
    private Id gradableItemId;

    public void setAttemptDate(Calendar attemptDate) { this.attemptDate = attemptDate; }
    public void setStatus(AttemptStatus status) { this.status = status; }
    public void setGrade(String grade) { this.grade = grade; }
    public double getScore() { return score; }
    public void setScore(double score) { this.score = score; }
    public Id getMembershipId() { return membershipId; }
    public Id getGradableItemId() { return gradableItemId; }

    void setOwner(Id membershipId, Id gradableItemId) {
        this.membershipId = membershipId;
        this.gradableItemId = gradableItemId;
    }
}
