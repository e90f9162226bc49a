/*
 * Creates a SignInApiClient from a SignInConfig option, using SignInConfig.DEFAULT when the option
 * is null and passing true as the third constructor flag.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilder extends ApiSpec.ClientBuilder {
    SignInClientBuilder() {
    }

    @Override // app.core.ApiSpec.ClientBuilder
    public final ApiSpec.Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object obj, ApiConnection.ConnectionCallbacks callbacks, ApiConnection.ConnectionFailedListener failedListener) {
        // A non-null option of any other type fails this cast with ClassCastException.
        SignInConfig config = (SignInConfig) obj;
        if (config == null) {
            config = SignInConfig.DEFAULT;
        }
        return new SignInApiClient(context, looper, true, clientConfig, config, callbacks, failedListener);
    }
}
