package app.core;

/**
 * What a URL reputation answer decided for one lookup key: the action (SHOW 1, BLOCK 2, STOP 3)
 * and when the answer expires (absolute millis; 0 when the answer gave no ttl).
 */
public final class NrsResult {
    public final String key;
    public final int action;
    public final long expiresAt;

    public NrsResult(String key, int action, long expiresAt) {
        this.key = key;
        this.action = action;
        this.expiresAt = expiresAt;
    }
}
