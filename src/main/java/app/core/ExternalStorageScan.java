/*
 * Scans every mounted storage volume it can find. scan gathers candidates from vold.fstab,
 * /proc/mounts, the primary external storage directory and secondary storage. It then removes
 * duplicates, resolves them through Volume, and walks each mounted one with a FileWalker, summing
 * their sizes. nextFileInfo drains the walkers in order, tracking its place with mountIndex, and
 * cancel stops both this job and each walker.
 */
package app.core;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ExternalStorageScan extends ScanJob {
  private final List<FileWalker> volumes = new ArrayList<FileWalker>();
  /**
   * Index of the walker that nextFileInfo is draining. scan sets it to 0.
   */
  private int mountIndex = -1;
  private boolean cancelled = false;


  public ExternalStorageScan(long taskId, boolean extract, List<ScanDefinition> aDefs) {
    super(taskId, null, extract, false, aDefs);
  }

  /**
   * A volume counts as mounted when its directory can be listed. A null file or a directory that
   * cannot be listed counts as unmounted.
   */
  private boolean isMounted(Volume volume) {
    if (volume.file == null) {
      return false;
    }

    String state;
    if (volume.file.listFiles() != null) {
      state = "mounted";
    } else {
      state = "unmounted";
    }

    return state.equals("mounted");
  }

  @Override
  public final boolean scan() {
    List<Volume> all = new ArrayList<Volume>();

    File fstab = new File("/etc/vold.fstab");
    if (fstab.exists() && fstab.canRead()) {
      all.addAll(Volume.readVoldFstab());
    }

    File mounts = new File("/proc/mounts");
    if (mounts.exists() && mounts.canRead()) {
      all.addAll(Volume.readMounts("/proc/mounts"));
    }

    if (isMounted(new Volume(Environment.getExternalStorageDirectory()))) {
      all.add(new Volume(Environment.getExternalStorageDirectory()));
    }
 
    all.addAll(Volume.readSecondaryStorage());

    for (Volume volx: all) {
      Object[] swag = new Object[]{ volx.file.toString(), isMounted(volx)?"mounted":"unmounted" };
    }

    // Passing the list through a HashSet drops duplicates as judged by Volume's equality, and the
    // original order is lost.
    ArrayList<Volume> all2 = new ArrayList(new HashSet(all));
    Volume.logVolumes(all2);

    all2 = Volume.resolveVolumes(all2);

    for (Volume volx: all2) {
      Object[] swag = new Object[]{ volx.file.toString(), isMounted(volx)? "mounted" : "unmounted" };
    }

    List<Volume> mounted = Volume.filterMounted(all2);
    // With no mounted volume, the job still reports success and nextFileInfo finds no walkers.
    if (mounted.size() == 0) {
      mountIndex = 0;
      return true;
    }

    long total = 0;
    boolean flag = false;
    for (Volume volume : mounted) {
      if (isMounted(volume) && volume.file != null) {
        FileWalker walker = new FileWalker();
        if (walker.setRoot(volume.file)) {
          walker.walkTree();
          total += walker.totalSize;
          volumes.add(walker);
          flag = true;
        }
      }
      if (cancelled) {
        break;
      }
    }

    if (flag) {
      // The summed size of all walkers is narrowed to int here.
      totalSize = (int)total;
      mountIndex = 0;
    }

    return flag;
  }

  @Override
  public final ScanJob.FileEntry nextFileInfo() {
    if (mountIndex >= volumes.size() || cancelled) {
      return null;
    }

    File tgt = null;

    // Moves to the next walker whenever the current one yields null, skipping files that
    // FileWalker.isScannable rejects. It stops when a file is found, the walkers run out or the
    // job is cancelled.
    for (;;) {
      if (tgt != null || mountIndex >= volumes.size() || cancelled) break;

      FileWalker tsk = volumes.get(mountIndex);
      for (;;) {
        tgt = tsk.nextFile(tsk.root);
        if (tgt == null || FileWalker.isScannable(tgt) || tsk.cancelled) break;
      }

      if (tgt == null) {
        ++mountIndex;
      }
    }

    if (tgt == null || cancelled) {
      return null;
    }

    String path = tgt.getAbsolutePath();
    ScanJob.FileEntry entry0 = new ScanJob.FileEntry();
    entry0.path = tgt.getAbsolutePath();
    return entry0;
  }

  @Override
  public final int getType() {
    return 4;
  }

  @Override
  public final void cancel() {
    state = TaskState.finished;
    cancelled = true;
    for (FileWalker item: volumes) {
      item.cancelled = true;
    }
  }
}
