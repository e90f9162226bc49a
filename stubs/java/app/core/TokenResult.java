// Stand-in for Firebase's push token result (the token the instance id stand-in hands out).
package app.core;

public final class TokenResult {
    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
