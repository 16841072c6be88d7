package blackboard.platform.cx.component;

/** Stand-in for the Learn API: export and import are not run by the host, so this holds nothing. */
public class GenericPackageEntry {
}
