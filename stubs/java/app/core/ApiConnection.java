// Stand-in for Play services' client connection listener types; nothing connects.
package app.core;

public final class ApiConnection {
    private ApiConnection() {
    }

    public interface ConnectionCallbacks {
    }

    public interface ConnectionFailedListener {
    }
}
