/*
 * Task type 553311 that only carries a size limit and a recursion flag; cancelling it does
 * nothing.
 */
package app.core;

public final class MarkerTask extends Task2 {
  final boolean recursive;
  final long sizeLimit;


  public MarkerTask(long taskId, long ms, boolean recurse) {
    super(taskId);
    this.sizeLimit = ms;
    this.recursive = recurse;
  }

  @Override
  public final int getType() {
    return 553311;
  }
  
  @Override
  public final void cancel() { }
}
