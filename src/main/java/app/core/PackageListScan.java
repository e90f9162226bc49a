/*
 * Task type 443312 that carries a list of paths and a recursion flag for other code to process;
 * cancel does nothing.
 */
package app.core;

import java.util.List;

public final class PackageListScan extends Task2 {
  final boolean recursive;
  final List<String> paths;


  public PackageListScan(long taskId, boolean recurse, List<String> paths) {
    super(taskId);
    this.recursive = recurse;
    this.paths = paths;
  }

  @Override
  public final int getType() {
    return 443312;
  }

  @Override
  public final void cancel() { }
}
