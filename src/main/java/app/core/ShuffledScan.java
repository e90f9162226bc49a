/*
 * A FileList variant with job type 6 that builds its entries with the parent's scan and then
 * shuffles them with a fresh Random. Each run therefore visits packages in a different order.
 */
package app.core;

import android.content.pm.PackageInfo;

import java.util.Collections;
import java.util.Random;

public final class ShuffledScan extends FileList {

  protected ShuffledScan(long taskId) {
    super(taskId, true);
  }

  @Override
  public final int getType() {
    return 6;
  }

  @Override
  public final boolean scan() {
    boolean result = super.scan();
    Collections.shuffle(this.entries, new Random());

    for (PackageInfo entry : entries) {
      String pkg = entry.packageName;
    }

    return result;
  }

}
