/*
 * Serves as the key for BlockPageManager's per-view maps, which compare keys by equals and
 * hashCode.
 */
package app.core;

public interface ViewHandle {
	void invalidate() ;
}
