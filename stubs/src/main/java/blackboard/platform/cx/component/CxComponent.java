package blackboard.platform.cx.component;

import blackboard.data.content.Content;

/** Stand-in for the Learn API: a component that takes part in course copy, export and import. */
public interface CxComponent {
    enum Usage {
        ALWAYS, OPTIONAL, NEVER
    }

    Usage getUsage();

    void doCopy(CopyControl copyControl);

    String getComponentHandle();

    String getApplicationHandle();

    String getName();

    void doExport(ExportControl exportControl);

    void doImport(GenericPackageEntry entry, ImportControl importControl);

    void afterImportContent(Content content, ImportControl importControl);
}
