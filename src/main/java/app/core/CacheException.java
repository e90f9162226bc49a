/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package app.core;

public final class CacheException extends RuntimeException {
	public CacheException(final String message) {
		super(message);
	}
}
