package blackboard.servlet.renderinghook;

/** Stand-in for the Learn API: adds markup at the point of a page that its key names. */
public interface RenderingHook {
    String getKey();

    String getContent();
}
