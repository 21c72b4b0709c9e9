/*
 * Keeps entries in insertion order in a doubly linked list and allows removal while iterators are
 * walking it. Each iterator handed out is recorded in a weak map, and remove tells every recorded
 * iterator about the node before unlinking it, so each can move its cursor or end past it.
 * Ascending and descending iterators fix their end when created and skip later additions. The
 * additions iterator follows next links live and does see them. Lookups walk the list comparing
 * keys with equals.
 */
package internal.collect;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

@SuppressWarnings("WeakerAccess")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class SafeIterableMap<K, V> implements Iterable<Entry<K, V>>{

    /**
     * First node in insertion order; tail is the last, and the two become null together when the
     * list empties.
     */
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Weak keys let iterators that are no longer referenced be collected instead of being held
     * here forever.
     */
    private WeakHashMap<SupportRemove<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Linear scan from head using key.equals, returning null when no key matches;
     * FastSafeIterableMap replaces it with a hash lookup.
     */
    protected Node<K, V> find(K k) {
        Node<K, V> current = head;
        while (current != null && !current.key.equals(k)) {
            current = current.next;
        }
        return current;
    }

    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> current = find(key);
        if (current != null) {
            return current.value;
        }
        addNewEntry(key, v);
        return null;
    }

    /**
     * Appends at the tail and bumps count; on an empty list the new node becomes both head and
     * tail, and the node is returned so a subclass can index it.
     */
    protected Node<K, V> addNewEntry(@NonNull K key, @NonNull V v) {
        Node<K, V> newNode = new Node<>(key, v);
        count++;
        if (tail == null) {
            head = newNode;
            tail = head;
            return newNode;
        }
        tail.next = newNode;
        newNode.previous = tail;
        tail = tail.next;
        return newNode;
    }

    @SuppressWarnings("WeakerAccess")
    public V remove(@NonNull K key) {
        Node<K, V> toRemove = find(key);
        if (toRemove == null) {
            return null;
        }
        count--;
        // Iterators are told before unlinking because their supportRemove steps through the
        // removed node's still-intact next and previous links.
        if (!iterators.isEmpty()) {
            for (SupportRemove<K, V> iter : iterators.keySet()) {
                iter.supportRemove(toRemove);
            }
        }

        // A removed first node moves head to its successor, and a removed last node moves tail
        // back to its predecessor.
        if (toRemove.previous != null) {
            toRemove.previous.next = toRemove.next;
        } else {
            head = toRemove.next;
        }

        if (toRemove.next != null) {
            toRemove.next.previous = toRemove.previous;
        } else {
            tail = toRemove.previous;
        }

        toRemove.next = null;
        toRemove.previous = null;
        return toRemove.value;
    }

    /**
     * @return an ascending iterator, which includes new elements added during an
     * iteration.
     */
    @SuppressWarnings("WeakerAccess")
    public IteratorWithAdditions iteratorWithAdditions() {
        IteratorWithAdditions iterator = new IteratorWithAdditions();
        iterators.put(iterator, false);
        return iterator;
    }

    public Entry<K, V> newest() {
        return tail;
    }

    public Entry<K, V> eldest() {
        return head;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Entries are compared pairwise in iteration order, so two maps holding the same entries in a
     * different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) o;
        if (size() != map.size()) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    /**
     * Sum of entry hashes, which does not depend on order, so maps that are equal still get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Entry<K,V>> i = iterator();
        while (i.hasNext())
            h += i.next().hashCode();
        return h;
    }

    @NonNull
    @Override
    public Iterator<Entry<K, V>> iterator() {
        // Head and tail are captured now, so entries added later are not visited.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    public int size() {
        return count;
    }

    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {

        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> forward(Node<K, V> current) {
            return current.previous;
        }

        @Override
        Node<K, V> backward(Node<K, V> current) {
            return current.next;
        }
    }

    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {

        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> forward(Node<K, V> current) {
            return current.next;
        }

        @Override
        Node<K, V> backward(Node<K, V> current) {
            return current.previous;
        }
    }

    /**
     * Holds a cursor and a fixed end node; forward and backward set the direction, so one removal
     * routine serves both orders.
     */
    private abstract static class LinkedIterator<K, V> implements Iterator<Entry<K, V>>, SupportRemove<K, V> {
        Node<K, V> expectedEnd;
        Node<K, V> current;

        LinkedIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.expectedEnd = expectedEnd;
            this.current = start;
        }

        private Node<K, V> nextNode() {
            // Stopping at expectedEnd keeps the walk inside the entries that existed at creation,
            // and a null end means nothing is left.
            if (current == expectedEnd || expectedEnd == null) {
                return null;
            }
            return forward(current);
        }

        /**
         * Returns the cursor and then advances; once exhausted it returns null instead of
         * throwing.
         */
        @Override
        public Entry<K, V> next() {
            Node<K, V> result = current;
            current = nextNode();
            return result;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        /**
         * With A, B, C, cursor B and end C: removing B moves the cursor to C, while removing C
         * pulls the end back to B, so the walk yields B and stops. Removing the node that is both
         * cursor and end finishes the iteration.
         */
        @Override
        public void supportRemove(@NonNull Node<K, V> entry) {
            if (expectedEnd == entry && entry == current) {
                current = null;
                expectedEnd = null;
            }

            if (expectedEnd == entry) {
                expectedEnd = backward(expectedEnd);
            }

            if (current == entry) {
                current = nextNode();
            }
        }

        abstract Node<K, V> forward(Node<K, V> entry);
        abstract Node<K, V> backward(Node<K, V> entry);
    }

    /**
     * Follows next links live instead of stopping at a fixed end, so entries appended during
     * iteration are still reached.
     */
    private class IteratorWithAdditions implements Iterator<Entry<K, V>>, SupportRemove<K, V> {
        private Node<K, V> current;
        private boolean isBeforeStart = true;

        @Override
        public void supportRemove(@NonNull Node<K, V> entry) {
            // Stepping back to the predecessor means the next call lands on the removed node's
            // successor once it has been unlinked. If the head was removed, the iterator returns
            // to before-start and resumes at the new head.
            if (entry == current) {
                current = current.previous;
                isBeforeStart = current == null;
            }
        }

        @Override
        public Entry<K, V> next() {
            if (isBeforeStart) {
                isBeforeStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (isBeforeStart) {
                return head != null;
            }
            // Checked against the live next link, so a node appended after the cursor makes this
            // true again.
            return current != null && current.next != null;
        }
    }

    interface SupportRemove<K, V> {
        void supportRemove(@NonNull Node<K, V> entry);
    }

    /**
     * Immutable entry: key and value are final and setValue throws, while next and previous hold
     * the list links.
     */
    static class Node<K, V> implements Entry<K, V>{
        @NonNull
        final K key;
        @NonNull
        final V value;
        Node<K, V> next;
        Node<K, V> previous;

        Node(@NonNull K key, @NonNull V value) {
            this.key = key;
            this.value = value;
        }

        @NonNull
        @Override
        public K getKey() {
            return key;
        }

        @NonNull
        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node node = (Node) o;
            return key.equals(node.key)
                    && value.equals(node.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
