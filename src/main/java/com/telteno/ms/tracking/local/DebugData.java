/*
 * Loads fixed statistics for 30 days from stats.txt in external storage. The file is read whole,
 * stripped of line breaks and split on commas. It must hold exactly 150 integers, five per day in
 * the order infected, repair needed, suspicious, blocked, notified. With any other count the
 * constructor returns early, and both arrays keep only null entries.
 */
package com.telteno.ms.tracking.local;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class DebugData {
  private int dayCount = 30;
  private AvDayResult[] avResults = new AvDayResult[dayCount];
  private BpDayResult[] bpResults = new BpDayResult[dayCount];

  DebugData() throws IOException {
    File sdcard = Environment.getExternalStorageDirectory();
    File file = new File(sdcard.getPath() + "/stats.txt");
    String content = readFile(file);
    String normalized = content.replaceAll("\\r|\\n", "");
    StringTokenizer tokens = new StringTokenizer(normalized, ",");
    // 30 days × 5 values = 150 tokens; each token must be a bare integer, because parseInt throws
    // NumberFormatException on spaces or other text.
    if (tokens.countTokens() != dayCount * 5) {
      return;
    }
    for (int ix = 0; ix < dayCount; ix++) {
      avResults[ix] = new AvDayResult();
      avResults[ix].infected = Integer.parseInt(tokens.nextToken());
      avResults[ix].repairNeeded = Integer.parseInt(tokens.nextToken());
      avResults[ix].suspicious = Integer.parseInt(tokens.nextToken());
      bpResults[ix] = new BpDayResult();
      bpResults[ix].blocked = Integer.parseInt(tokens.nextToken());
      bpResults[ix].notified = Integer.parseInt(tokens.nextToken());
    }
  }

  private static String readFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    StringBuffer contents = new StringBuffer("");
    byte[] buffer = new byte[1024];
    try {
      int bytesRead = 0;
      while ((bytesRead = is.read(buffer)) != -1) {
        contents.append(new String(buffer,0,bytesRead));
      }
    } finally {
      is.close();
    }
    return contents.toString();
  }
}
