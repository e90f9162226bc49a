/*
 * Scans the tree under one path. scan roots a FileWalker there and records its total size, and
 * nextFileInfo returns scannable files one at a time until the walker runs out or is cancelled.
 */
package app.core;

import java.io.File;
import java.util.List;

public final class SingleFileScan extends ScanJob {
  private final String path;
  private final FileWalker walker;

  public SingleFileScan(long taskId, String path, boolean autoCreate, boolean autoReport, List<ScanDefinition> aDefs) {
    super(taskId, path, autoCreate, autoReport, aDefs);
    this.path = path;
    this.walker = new FileWalker();
  }
  
  @Override
  public final boolean scan() {
    FileWalker walker2;
    // A path the walker cannot use sets result code 101 and fails the scan.
    if (!this.walker.setRootPath(this.path)) {
      this.resultCode = 101;
      return false;
    }
    walker2 = this.walker;
    walker2.walkTree();
    long size = walker2.totalSize;
    this.totalSize = (int)size;
    return true;
  }

  @Override
  public final int getType() {
    return 2;
  }

  @Override
  public final void cancel() {
    this.walker.cancelled = true;
    this.state = TaskState.finished;
  }

  @Override
  public final FileEntry nextFileInfo() {
    FileWalker tsk = walker;
    File tgt = null;

    for (;;) {
      tgt = tsk.nextFile(tsk.root);
      if (tgt == null || FileWalker.isScannable(tgt) || tsk.cancelled) {
        break;
      }
    }

    // Rechecking isScannable drops a file that the loop stopped on only because the walker was
    // cancelled.
    if (tgt == null || !FileWalker.isScannable(tgt)) {
      return null;
    }

    FileEntry fie = new FileEntry();
    fie.path = tgt.getAbsolutePath();
    return fie;
  }

}
