package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/** Stand-in for the Learn API: a gradebook column and its points possible. */
public class GradableItem {
    public static final DataType DATA_TYPE = new DataType(GradableItem.class);

    private Id id;
    private double points;

    public Id getId() { return id; }
    public void setId(Id id) { this.id = id; }
    public double getPoints() { return points; }
    public void setPoints(double points) { this.points = points; }

    @Override
    public String toString() {
        return "GradableItem(" + id + ", " + points + " points)";
    }
}
