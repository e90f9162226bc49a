// Stand-in for Play services' Api description (its client builder, client and options types), under the names the sign-in classes use; there is no Play services connection.
package app.core;

import android.content.Context;
import android.os.Looper;

public final class ApiSpec {
    private ApiSpec() {
    }

    /** A connected Play services client. */
    public interface Client {
    }

    /** Builds the client of one API from its options object. */
    public abstract static class ClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object options,
                ApiConnection.ConnectionCallbacks callbacks, ApiConnection.ConnectionFailedListener failedListener);
    }

    /** The options an API takes. */
    public interface Options {
        /** Options that may be left out. */
        interface Optional extends Options {
        }
    }
}
