package com.telteno.ms.updater;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ResultListener;
import app.core.TaskExecutors;
import app.core.UpdateInfo;
import app.core.UpdateManager;

/**
 * Drives UpdateManager for one owner at a time (acquire/release) and hands its replies, on the
 * main thread, to the listeners. Requests are the manager's messages: 502 get ready, 503 activate
 * or check for an update, 505 fetch the update information, 506 download the update package.
 */
public final class UpdaterManagerClient implements Handler.Callback {
    private static UpdaterManagerClient instance;

    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();
    private Object owner;

    private UpdaterManagerClient() {
    }

    public static synchronized UpdaterManagerClient getInstance() {
        if (instance == null) {
            instance = new UpdaterManagerClient();
        }
        return instance;
    }

    /** Takes the manager for the owner; false while another owner holds it. */
    public synchronized boolean acquire(Object owner) {
        if (this.owner != null && this.owner != owner) {
            return false;
        }
        this.owner = owner;
        UpdateManager.getInstance().attachHandler(handler);
        return true;
    }

    public synchronized void release(Object owner) {
        if (this.owner == owner) {
            this.owner = null;
            UpdateManager.getInstance().detachHandler(handler);
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void addListener(ResultListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResultListener listener) {
        listeners.remove(listener);
    }

    public void startUpdateCheck() {
        request(502, 0, null);
    }

    /** Activates with the code (a long subscription key when longKey), or checks for an update when null. */
    public void startApplicationCheck(String code, boolean longKey) {
        request(503, longKey ? 1 : 0, code);
    }

    public void startOnlineUpdate() {
        request(505, 0, null);
    }

    public void startApplicationUpdate() {
        request(506, 0, null);
    }

    private void request(int what, int arg1, Object obj) {
        UpdateManager manager = UpdateManager.getInstance();
        synchronized (manager) {
            if (manager.handler == null) {
                manager.attachHandler(handler);
            }
            manager.handler.sendMessage(manager.handler.obtainMessage(what, arg1, 0, obj));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what < 502 || msg.what > 507 || msg.what == 504) {
            return false;
        }
        for (ResultListener listener : listeners) {
            switch (msg.what) {
                case 502:
                    listener.onStart(msg.arg1);
                    break;
                case 503:
                    listener.onResult(msg.arg1, (UpdateInfo) msg.obj);
                    break;
                case 505:
                    listener.onProgress(msg.arg1);
                    break;
                case 506:
                    listener.onFinish(msg.arg1);
                    break;
                case 507:
                    listener.onError((TaskExecutors) msg.obj);
                    break;
            }
        }
        return true;
    }
}
