// Stand-in for Play services' sign-in client: keeps what it is built with; there is no Play services connection.
package app.core;

import android.content.Context;
import android.os.Looper;

public final class SignInApiClient implements ApiSpec.Client {
    public final Context context;
    public final Looper looper;
    public final boolean requireAccount;
    public final ClientConfig clientConfig;
    public final SignInConfig config;
    public final ApiConnection.ConnectionCallbacks callbacks;
    public final ApiConnection.ConnectionFailedListener failedListener;

    public SignInApiClient(Context context, Looper looper, boolean requireAccount, ClientConfig clientConfig,
            SignInConfig config, ApiConnection.ConnectionCallbacks callbacks,
            ApiConnection.ConnectionFailedListener failedListener) {
        this.context = context;
        this.looper = looper;
        this.requireAccount = requireAccount;
        this.clientConfig = clientConfig;
        this.config = config;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }
}
