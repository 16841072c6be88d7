package blackboard.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Learn API: the success and error messages a page shows after an action. */
public class ReceiptOptions {
    private final List<String> successMessages = new ArrayList<>();
    private final List<String> errorMessages = new ArrayList<>();

    public void addSuccessMessage(String message) {
        successMessages.add(message);
    }

    public void addErrorMessage(String message, Exception ex) {
        errorMessages.add(ex == null ? message : message + " (" + ex + ")");
    }

    public List<String> getSuccessMessages() {
        return successMessages;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
