/*
 * Carries one t1 row: time and type map to c1 and c2, extra1 and extra2 to c3 and c4, installTime
 * to c5 and packageName to c6; the two-argument constructor leaves the four optional fields null,
 * which are stored as NULL.
 */
package com.telteno.ms.tracking.local;

class StatisticsItem {
  public StatisticsItem(long time, int type) {
    this.time = time;
    this.type = type;
  }

  public StatisticsItem(long time, int type, Integer context1, Integer context2, Long context3, String context4) {
    this.time = time;
    this.type = type;
    this.extra1 = context1;
    this.extra2 = context2;
    this.installTime = context3;
    this.packageName = context4;
  }
  long time;
  int type;
  Integer extra1 = null;
  Integer extra2 = null;
  Long installTime = null;
  String packageName = null;
}
