package app.core;

/**
 * A loader that LoaderManager2 runs; BaseAsyncLoader is the one kind.
 */
public interface Loader2<D> {
}
