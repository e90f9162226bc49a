/*
 * Two-way conversion contract for a value type; decrypt can reject its input with a
 * DecryptionException.
 */
package app.core;

public interface Transformer<T> {
    T encrypt(T t);

    T decrypt(T t) throws DecryptionException;
}
