/*
 * Keeps a hash index from key to list node beside the inherited linked list, so find and contains
 * skip the list walk; putIfAbsent and remove update the index and the list together to keep them
 * in step.
 */
package internal.collect;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FastSafeIterableMap<K, V> extends SafeIterableMap<K, V> {
    private HashMap<K, Node<K, V>> entryIndex = new HashMap<>();

    @Override
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> current = find(key);
        if (current != null) {
            return current.value;
        }
        entryIndex.put(key, addNewEntry(key, v));
        return null;
    }

    @Override
    public V remove(@NonNull K key) {
        V removed = super.remove(key);
        entryIndex.remove(key);
        return removed;
    }

    public Map.Entry<K, V> getPreviousEntry(K k) {
        // Null for an unknown key, and also for the eldest entry, whose previous link is null.
        return contains(k) ? entryIndex.get(k).previous : null;
    }

    public boolean contains(K k) {
        return entryIndex.containsKey(k);
    }

    @Override
    protected Node<K, V> find(K k) {
        return entryIndex.get(k);
    }
}
