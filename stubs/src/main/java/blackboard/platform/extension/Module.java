package blackboard.platform.extension;

/** Stand-in for the Learn API: a plug-in module, named only as a data type. */
public class Module {
}
