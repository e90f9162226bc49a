/*
 * Creates a SignInApiClient from SignInApi.Options, passing the config from getConfig and false as
 * the third constructor flag.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilderWithOptions extends ApiSpec.ClientBuilder {
    SignInClientBuilderWithOptions() {
    }

    @Override // app.core.ApiSpec.ClientBuilder
    public final ApiSpec.Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object obj, ApiConnection.ConnectionCallbacks callbacks, ApiConnection.ConnectionFailedListener failedListener) {
        // This builder has no default, so the option must be non-null because getConfig is called
        // on it.
        SignInApi.Options options = (SignInApi.Options) obj;
        return new SignInApiClient(context, looper, false, clientConfig, options.getConfig(), callbacks, failedListener);
    }
}
