package app.core;

/**
 * Looks up the class named by an encoded reference. The encoding is not decoded in this build, so
 * no reference resolves.
 */
public final class AssetLoader {
    private AssetLoader() {
    }

    public static Object resolveClass(char key, int offset, int length) {
        throw new UnsupportedOperationException("encoded class reference is not decoded");
    }
}
