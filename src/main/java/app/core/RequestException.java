/*
 * Checked exception that carries only a message about a failed request.
 */
package app.core;

public final class RequestException extends Exception {
	public RequestException(final String message) {
		super(message);
	}
}
