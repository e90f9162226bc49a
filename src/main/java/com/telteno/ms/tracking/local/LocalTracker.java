/*
 * Records tracking events and answers statistics requests on a private background HandlerThread.
 * onEvent and requestStatistics only post messages. handleMessage runs on that thread: it turns
 * event messages into StatisticsItem rows stored through StatisticsManager, or builds a 30-day
 * statistics set and hands it to the registered callback. Because both kinds of work go through
 * one Handler, stores and loads run one at a time in the order they were posted.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.ITrackingHelper;

import java.lang.ref.WeakReference;

import app.core.Cipher2;
import app.core.Clock;
import app.core.DeviceCipherProvider;

public class LocalTracker implements ITrackingHelper, LocalStatsManager, Handler.Callback {

  private final int loadWhat = 1;
  private final int itemWhat = 2;
  private final Context context;
  private final StatisticsManager statisticsManager;
  private final Handler handler;
  /**
   * Held weakly, so the tracker never keeps a listener alive; each request replaces the previous
   * listener.
   */
  private WeakReference<ICallBack> callback = new WeakReference<ICallBack>(null);
  private final Cipher2 appInfoResolver;

  public LocalTracker(Context context) {
    this.context = context;
    statisticsManager = new StatisticsManager(this.context);
    HandlerThread thread = new HandlerThread("local tracker");
    thread.start();
    handler = new Handler(thread.getLooper(), this);
    appInfoResolver = DeviceCipherProvider.getInstance(MobileSecurityApplication.getAppContext());
  }

  @Override
  public final void onEvent(int opcode, Object... params) {
    // Only opcodes 11, 32 and 33 are forwarded, with the opcode in arg1; for 33, params[0] must be
    // a String and params[1] an Integer, or the casts throw.
    switch (opcode) {
      case 11: {
        Message message = handler.obtainMessage(itemWhat, 11, 0);
        handler.sendMessage(message);
      }
        break;
      case 32: {
        Message message = handler.obtainMessage(itemWhat, 32, 0);
        handler.sendMessage(message);
      }
        break;
      case 33: {
        String threatId = (String) params[0];
        int detectionFlags = (Integer) params[1];
        Message message = handler.obtainMessage(itemWhat, 33, detectionFlags, threatId);
        handler.sendMessage(message);
      }
        break;
    }
  }

  @Override
  public final void setDebug(boolean isDebug) {
  }

  @Override
  public final void requestStatistics(ICallBack callBack) {
    callback = new WeakReference<ICallBack>(callBack);
    // arg1 carries the day count, 30 here, which handleMessage passes to getStatistics.
    Message message = handler.obtainMessage(loadWhat, 30, 0);
    handler.sendMessage(message);
  }

  @Override
  public boolean handleMessage(Message message) {
    if (message.what == itemWhat) {
      // -1000 means the clock has no emulated time set
      Clock clock = Clock.getInstance();
      StatisticsItem item = new StatisticsItem(
          clock.overrideTime == -1000L ? System.currentTimeMillis() : clock.overrideTime, message.arg1);
      switch (message.arg1) {
        case 33:
          item.extra1 = message.arg2;
          String encPckgName = (String) message.obj;
          if (!TextUtils.isEmpty(encPckgName)) {
            // If the package is not installed, installTime stays null, and
            // StatisticsManager.addItem then drops the item without storing it.
            item.packageName = appInfoResolver.decryptString(encPckgName);
            try {
              PackageInfo packageInfo = context.getPackageManager().getPackageInfo(item.packageName, 0);
              item.installTime = packageInfo.firstInstallTime;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
          }
          break;
      }

      statisticsManager.addItem(item);

      return true;
    }

    if (message.what == loadWhat) {
      // If the listener was collected after the request, no statistics are computed and nothing is
      // delivered; otherwise the result arrives on the handler thread, not the caller's.
      ICallBack callBack = callback.get();
      if (callBack != null) {
        IStatistics statistics = statisticsManager.getStatistics(message.arg1);
        callBack.onResult(statistics.getAvResults(), statistics.getBpResults());
      }
      return true;
    }
    return false;
  }
}
