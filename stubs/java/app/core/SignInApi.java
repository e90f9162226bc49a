// Stand-in for Play services' sign-in API and its options wrapper.
package app.core;

public final class SignInApi {
    private SignInApi() {
    }

    public static final class Options implements ApiSpec.Options.Optional {
        private final SignInConfig config;

        public Options(SignInConfig config) {
            this.config = config;
        }

        public SignInConfig getConfig() {
            return config;
        }
    }
}
