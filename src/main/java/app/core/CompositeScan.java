/*
 * A CombinedScan built through its byte overload that reports job type 7.
 */
package app.core;

import java.util.List;

public final class CompositeScan extends CombinedScan {
 
  public CompositeScan(long taskId, boolean extract, List<ScanDefinition> aDefs) {
    super(taskId, extract, aDefs, (byte) 0);
  }

  @Override
  public final int getType() {
    return 7;
  }

}
