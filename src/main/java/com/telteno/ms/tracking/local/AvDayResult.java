package com.telteno.ms.tracking.local;

/**
 * Antivirus counts of one day.
 */
public class AvDayResult {
  public int infected;
  public int repairNeeded;
  public int suspicious;
}
