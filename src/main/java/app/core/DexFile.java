/*
 * Scan target for files that FileTypes.isDexFile accepts, reporting the EICAR_TYPE target type.
 */
package app.core;

import java.io.File;

public final class DexFile extends ScanTarget {

  protected DexFile(File file) {
    super(file);
  }

  @Override
  public final int getType() {
    return ScanTarget.ScanTargetType.EICAR_TYPE;
  }

}
