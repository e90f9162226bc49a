/*
 * Provides the doubly linked, read-only entries of ObserverMap and an iterator that walks them
 * along the previous links. The iterator repairs its own position when it is told an entry is
 * leaving. The file also fetches Lifecycling's callback adapter for an observer through
 * reflection.
 */
package app.core;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycling;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Linked entries and iterators for ObserverMap; an iterator stays valid while entries are removed.
 */
final class SafeIterableMap {
    private SafeIterableMap() {
    }

    /** Told before an entry leaves the map. */
    interface Removal {
        /**
         * Must be called while the node is still linked, since the iterator reads the node's
         * neighbours.
         */
        void supportRemove(MapNode node);
    }

    static class MapNode<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        MapNode<K, V> next;
        MapNode<K, V> previous;

        MapNode(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
    }

    /** Walks from the first node given back to the second (newest to eldest). */
    static class AscendingIterator<K, V> implements Iterator<Map.Entry<K, V>>, Removal {
        private MapNode<K, V> expectedEnd;
        private MapNode<K, V> next;

        AscendingIterator(MapNode<K, V> start, MapNode<K, V> expectedEnd) {
            this.expectedEnd = expectedEnd;
            this.next = start;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            MapNode<K, V> result = next;
            next = nextNode();
            return result;
        }

        private MapNode<K, V> nextNode() {
            // The walk ends after it returns expectedEnd; a null expectedEnd means every remaining
            // node has been removed.
            if (next == expectedEnd || expectedEnd == null) {
                return null;
            }
            return next.previous;
        }

        @Override
        public void supportRemove(MapNode node) {
            // When the one node left is removed, both fields are cleared and hasNext returns
            // false.
            if (expectedEnd == node && node == next) {
                next = null;
                expectedEnd = null;
            }
            if (expectedEnd == node) {
                // A removed end moves one node back toward the start, so the walk stops at the new
                // last node.
                expectedEnd = expectedEnd.next;
            }
            if (next == node) {
                // For example, when walking A, B, C with B next, removing B makes C next, read
                // from B's previous link, which is still intact.
                next = nextNode();
            }
        }
    }

    static final class DescendingIterator {
        private DescendingIterator() {
        }

        /** The library's adapter for any kind of observer (annotated, full or generic). */
        static GenericLifecycleObserver getCallback(Object observer) {
            try {
                // The method is looked up by name on each call; a missing method, or an exception
                // thrown inside it, becomes an IllegalStateException.
                Method method = Lifecycling.class.getDeclaredMethod("getCallback", Object.class);
                method.setAccessible(true);
                return (GenericLifecycleObserver) method.invoke(null, observer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
