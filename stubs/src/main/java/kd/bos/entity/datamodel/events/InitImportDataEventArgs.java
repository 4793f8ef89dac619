// Stand-in for the host platform: an import is starting.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
