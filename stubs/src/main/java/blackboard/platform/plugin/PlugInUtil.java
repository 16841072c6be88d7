package blackboard.platform.plugin;

import java.io.File;

/** Stand-in for the Learn API: where a plug-in's pages and logs are. The host sets the log folder. */
public class PlugInUtil {
    public static File logRoot = new File(System.getProperty("java.io.tmpdir"), "bb-logs");

    public static String getUri(String vendor, String handle, String path) {
        return "/webapps/" + vendor + "-" + handle + "-BBLEARN/" + path;
    }

    public static File getLogDirectory(String vendor, String handle) {
        File dir = new File(logRoot, vendor + "-" + handle);
        dir.mkdirs();
        return dir;
    }

    /** The editor's page that takes the HTML to insert. */
    public static String getInsertToVtbePostUrl() {
        return "/webapps/wysiwyg/insert";
    }
}
