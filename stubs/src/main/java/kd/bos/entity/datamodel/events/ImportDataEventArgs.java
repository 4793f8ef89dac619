// Stand-in for the host platform: a bill's imported values are set.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
