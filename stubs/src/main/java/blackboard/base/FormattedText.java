package blackboard.base;

/** Stand-in for the Learn API: the HTML text of a content item. */
public class FormattedText {
    private final String text;

    public FormattedText(String text) {
        this.text = text;
    }

    public static FormattedText toFormattedText(String text) {
        return new FormattedText(text);
    }

    public String getText() {
        return text;
    }
}
