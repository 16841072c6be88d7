/*
 * Holds values only; it neither loads nor saves itself.
 */
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;

/** Stand-in for the Learn API: a content item of a course, child of a folder. */
public class Content {
    public static final DataType DATA_TYPE = new DataType(Content.class);

    private Id id;
    private Id parentId;
    private String title;
    private FormattedText body;
    private GradableItem gradebookItem;

    public Id getId() { return id; }
    public void setId(Id id) { this.id = id; }
    public Id getParentId() { return parentId; }
    public void setParentId(Id parentId) { this.parentId = parentId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public FormattedText getBody() { return body; }
    public void setBody(FormattedText body) { this.body = body; }
    public GradableItem getGradebookItem() { return gradebookItem; }
    public void setGradebookItem(GradableItem gradebookItem) { this.gradebookItem = gradebookItem; }
}
