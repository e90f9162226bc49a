package app.core;

/**
 * One row of the reputation cache (CacheDatabase): the lookup key (sha1), its absolute expiry
 * time, the result code, the infection name, the source type of the entry and extra data (the
 * not-permitted list).
 */
public final class CacheEntry {
	public final String key;
	public final long expires;
	public final int fsoResult;
	public final String infName;
	public final int source;
	public final String extra;

	public CacheEntry(String key, long expires, int fsoResult, String infName, int source, String extra) {
		this.key = key;
		this.expires = expires;
		this.fsoResult = fsoResult;
		this.infName = infName;
		this.source = source;
		this.extra = extra;
	}
}
