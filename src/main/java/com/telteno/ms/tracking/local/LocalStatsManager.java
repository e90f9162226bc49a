package com.telteno.ms.tracking.local;

/**
 * Interface for querying local statistics.
 */
public interface LocalStatsManager {
  /**
   * Requests statistics; the results are delivered to the given callback.
   */
  void requestStatistics(ICallBack callBack);

  /**
   * Both arrays cover the same days, index for index.
   */
  interface ICallBack {
    /**
     * Notifies about operation result.
     */
    void onResult(AvDayResult[] results, BpDayResult[] bpResults);
  }
}
