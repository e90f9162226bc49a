/*
 * Runs a package-list scan and an external-storage scan as one job. scan prepares both and adds up
 * their sizes, and nextFileInfo hands out every FileList entry before any storage entry. Both
 * child jobs get the negated task id, so 42 becomes -42.
 */
package app.core;

import java.util.List;

public class CombinedScan extends ScanJob {
  private final ExternalStorageScan storageScan;
  final FileList fileScan;

  public CombinedScan(long taskId, boolean autoCreate, List<ScanDefinition> aDefs) {
    this(taskId, autoCreate, new FileList(taskId * -1L, false), new ExternalStorageScan(taskId * -1L, autoCreate, aDefs), aDefs);
  }

  private CombinedScan(long scanId, boolean autoReport, FileList fList, ExternalStorageScan eScan, List<ScanDefinition> aDefs) {
    super(scanId, null, autoReport, false, aDefs);
    this.fileScan = fList;
    this.storageScan = eScan;
  }


  /**
   * This overload sets the FileList flag to true, gives the storage scan no definitions, and
   * passes true as ScanJob's fourth argument.
   */
  public CombinedScan(long taskId, boolean autoCreate, List<ScanDefinition> sDefs, byte bulk) {
    this(taskId, autoCreate, new FileList(taskId * -1L, true), new ExternalStorageScan(taskId * -1L, autoCreate, null), sDefs, ((byte)0));
  }

  private CombinedScan(long scanId, boolean autoReport, FileList listScan, ExternalStorageScan extScan, List<ScanDefinition> sDefs, byte flags) {
    super(scanId, null, autoReport, true, sDefs);
    this.fileScan = listScan;
    this.storageScan = extScan;
  }

  @Override
  public final boolean scan() {
    // The && short-circuits, so the storage scan is not prepared when the file list fails, yet the
    // totals are still summed.
    boolean flag = fileScan.scan() && storageScan.scan();
    totalSize = fileScan.totalSize + storageScan.totalSize;
    return flag;
  }

  @Override
  public final ScanJob.FileEntry nextFileInfo() {
    ScanJob.FileEntry data = fileScan.nextFileInfo();

    if (data == null) {
      data = storageScan.nextFileInfo();
    }

    return data;
  }

  @Override
  public int getType() {
    return 5;
  }

  @Override
  public final void cancel() {
    fileScan.cancel();
    storageScan.cancel();
    state = TaskState.finished;
  }

}
