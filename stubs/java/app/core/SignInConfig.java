// Stand-in for Play services' sign-in options; only the default exists.
package app.core;

public final class SignInConfig {
    public static final SignInConfig DEFAULT = new SignInConfig();
}
