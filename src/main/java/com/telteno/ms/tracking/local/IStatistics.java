/*
 * Exposes per-day anti-malware and blocking results, one array element per day.
 */
package com.telteno.ms.tracking.local;

interface IStatistics {
  AvDayResult[] getAvResults();
  BpDayResult[] getBpResults();
}
