/*
 * Declares callbacks for a result string, normal completion and an error.
 */
package app.core;

public interface StatusCallback {
	void onResult(String result);
	void onFinished();
	void onError();
}
