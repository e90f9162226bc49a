package app.core;

/**
 * Hears the replies of UpdateManager through UpdaterManagerClient: onStart when the manager is
 * ready (502), onResult for an activation or update check with what it offers (503), onProgress for
 * the update information (505), onFinish for the package download (506). Each int is the step's
 * result: 1 success, negative an error. onError gets each download progress record (507).
 */
public interface ResultListener {
    void onStart(int id);

    void onProgress(int id);

    void onFinish(int id);

    void onResult(int id, UpdateInfo info);

    void onError(TaskExecutors progress);
}
