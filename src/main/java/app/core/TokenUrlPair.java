package app.core;

/**
 * A token and the URL it was issued for (BlockPageManager keeps one per blocked view).
 */
public final class TokenUrlPair<A, B> {
	public final A token;
	public final B url;

	public TokenUrlPair(A token, B url) {
		this.token = token;
		this.url = url;
	}
}
