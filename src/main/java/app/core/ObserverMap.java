package app.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered map with a key index; iterators registered in mIterators survive removals.
 */
final class ObserverMap<K, V> {
    final HashMap<K, SafeIterableMap.MapNode<K, V>> mHashMap = new HashMap<>();
    SafeIterableMap.MapNode<K, V> start;
    SafeIterableMap.MapNode<K, V> end;
    int mSize = 0;
    final WeakHashMap<Iterator, Boolean> mIterators = new WeakHashMap<>();

    /** Returns the value already held for key, or adds the new one at the end and returns null. */
    V putIfAbsent(K key, V value) {
        SafeIterableMap.MapNode<K, V> node = mHashMap.get(key);
        if (node != null) {
            return node.value;
        }
        node = new SafeIterableMap.MapNode<>(key, value);
        mSize++;
        if (end == null) {
            start = node;
        } else {
            end.next = node;
            node.previous = end;
        }
        end = node;
        mHashMap.put(key, node);
        return null;
    }

    V remove(K key) {
        SafeIterableMap.MapNode<K, V> node = mHashMap.remove(key);
        if (node == null) {
            return null;
        }
        mSize--;
        for (Iterator iterator : mIterators.keySet()) {
            ((SafeIterableMap.Removal) iterator).supportRemove(node);
        }
        if (node.previous != null) {
            node.previous.next = node.next;
        } else {
            start = node.next;
        }
        if (node.next != null) {
            node.next.previous = node.previous;
        } else {
            end = node.previous;
        }
        node.next = null;
        node.previous = null;
        return node.value;
    }

    /** Walks eldest to newest, including entries added meanwhile. */
    final class DescendingIterator implements Iterator<Map.Entry<K, V>>, SafeIterableMap.Removal {
        private SafeIterableMap.MapNode<K, V> current;
        private boolean beforeStart = true;

        DescendingIterator(byte unused) {
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return start != null;
            }
            return current != null && current.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (beforeStart) {
                beforeStart = false;
                current = start;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public void supportRemove(SafeIterableMap.MapNode node) {
            if (node == current) {
                current = current.previous;
                beforeStart = current == null;
            }
        }
    }
}
