package app.core;

import android.arch.lifecycle.LiveData;

/**
 * A {@link LiveData} whose value setters are public.
 * @param <T> type of the data.
 */
public class SafeLiveData<T> extends LiveData<T> {
  /**
   * Each override only delegates to super and adds no logic of its own.
   */
  @Override
  public final void ˎ(T value) {
    super.ˎ(value);
  }

  @Override
  public void ˋ(T value) {
    super.ˋ(value);
  }
}
