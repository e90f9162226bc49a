/*
 * Task type 443313 that starts with result code 0 and an UNKNOWN DNS verdict; cancel marks it
 * finished.
 */
package app.core;

public final class ProcessScan extends Task2 {
  public ProcessScan(long taskId) {
    super(taskId);
    resultCode = 0;
  }

  @Override
  public final int getType() {
    return 443313;
  }

  @Override
  public final void cancel() {
    state = TaskState.finished;
  }

  public DnsResult.Verdict status = DnsResult.Verdict.UNKNOWN;
}
