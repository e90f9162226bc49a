package app.core;

/**
 * Told by the browser about each navigation it is about to load.
 */
public interface NavigationListener {
	void handleRequest(NavigationInfo navigationInfo);
}
