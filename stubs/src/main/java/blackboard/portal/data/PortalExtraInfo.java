package blackboard.portal.data;

/** Stand-in for the Learn API: a portal record holding an ExtraInfo. */
public class PortalExtraInfo {
    private final String key;
    private ExtraInfo extraInfo = new ExtraInfo();

    public PortalExtraInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }
}
