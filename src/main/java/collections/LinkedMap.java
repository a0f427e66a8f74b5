/*
 * Keeps key/value entries in a doubly linked list in insertion order and finds keys by a linear
 * scan using the stored key's equals. Every iterator it hands out is recorded in a weak map. Each
 * one is told about a removal before the node is unlinked, so it can step past that node while the
 * node's links are still intact. The bounded iterators cover only the nodes between their start
 * and end at creation, while SafeIterator reads the live head and links and so also sees later
 * appends.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {

    Node head;
    private Node tail;
    /**
     * Keys are the live iterators; the stored value is unused. Weak keys let an iterator drop out
     * of removal notifications once nothing else references it and it has been collected.
     */
    private final WeakHashMap activeIterators = new WeakHashMap();
    private int count = 0;

    public Iterator descendingIterator() {
        // Starts at the tail and stops at the head, walking prev links.
        DescendingIterator i = new DescendingIterator(tail, head);
        activeIterators.put(i, false);
        return i;
    }

    public Map.Entry firstEntry() {
        return head;
    }

    /**
     * Returns the first node in list order whose key equals the argument, or null; the cost grows
     * linearly with size.
     */
    protected Node findNode(Object key) {
        for (Node node = head; node != null; node = node.next) {
            if (node.key.equals(key))
                return node;
        }
        return null;
    }

    public SafeIterator safeIterator() {
        SafeIterator i = new SafeIterator();
        activeIterators.put(i, false);
        return i;
    }

    public Map.Entry lastEntry() {
        return tail;
    }

    /**
     * Equal only to another LinkedMap of the same size whose entries match pairwise in iteration
     * order, so the same entries in a different order compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof LinkedMap))
            return false;
        LinkedMap m = ((LinkedMap) o);
        if (size() != m.size())
            return false;
        final Iterator i = iterator(), j = m.iterator();
        while (i.hasNext() && j.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) i.next();
            Object other = j.next();
            if (thisEntry == null ? other != null : !thisEntry.equals(other))
                return false;
        }
        // After the size check both iterators should end together; this line still rejects any
        // length mismatch.
        return ! (i.hasNext() || j.hasNext());
    }

    /**
     * Appends without checking for an existing key (putIfAbsent does that check) and keeps count,
     * head and tail in step.
     */
    Node append(Object key, Object value) {
        Node n = new Node(key, value);
        count++;
        if (tail == null) {
            head = n;
        } else {
            tail.next = n;
            n.prev = tail;
        }
        tail = n;
        return n;
    }

    /**
     * Keeps and returns the existing value when the key is present; otherwise appends and returns
     * null.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node n = findNode(key);
        if (n != null) {
            return n.value;
        }
        append(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node node = findNode(key);
        if (node == null)
            return null;
        count--;
        // Listeners run before unlinking so they can still follow the removed node's prev and
        // next.
        if (!activeIterators.isEmpty()) {
            for (Object i : activeIterators.keySet()) {
                RemovalListener iter = (RemovalListener) i;
                iter.onNodeRemoved(node);
            }
        }
        Node left = node.prev;
        Node right = node.next;
        if (left != null) {
            left.next = right;
        } else {
            head = right;
        }
        if (node.next != null) {
            node.next.prev = left;
        } else {
            tail = left;
        }
        // Clearing the links detaches the node; any iterator that needed them has already moved
        // off it above.
        node.next = null;
        node.prev = null;
        return node.value;
    }

    @Override
    public int hashCode() {
        // Sums the entry hashes, so the result does not depend on entry order.
        int h = 0;
        for (Iterator i = this.iterator(); i.hasNext();) {
            h += i.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator iterator() {
        // Bounds are fixed at creation, so nodes appended afterwards lie beyond end and are not
        // visited.
        AscendingIterator i = new AscendingIterator(head, tail);
        activeIterators.put(i, false);
        return i;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator i = iterator();
        while (i.hasNext()) {
            sb.append(((Map.Entry) i.next()).toString());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    static class AscendingIterator extends LinkedIterator {

        AscendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node stepBack(Node current) {
            return current.prev;
        }

        @Override
        Node stepForward(Node current) {
            return current.next;
        }
    }

    /**
     * Callback type the map keeps for each iterator; onNodeRemoved receives the node that is about
     * to be unlinked.
     */
    public abstract static class RemovalListener {
        abstract void onNodeRemoved(Node removeTarget);
    }

    /**
     * Serves both as list link and as the public entry; setValue throws, so handed-out entries are
     * read-only. Equality uses key and value, and the hash is key hash XOR value hash.
     */
    static class Node implements Map.Entry {

        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object k, Object v) {
            key = k;
            value = v;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof LinkedMap.Node)) {
                return false;
            }
            Node e = (Node) o;
            return key.equals(e.key) && value.equals(e.value);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Walks from next toward end in the direction the subclass defines as forward; a null next
     * means exhausted.
     */
    private abstract static class LinkedIterator extends RemovalListener implements Iterator {

        LinkedMap.Node end;
        LinkedMap.Node next;

        LinkedIterator(LinkedMap.Node start, LinkedMap.Node end) {
            this.end = end;
            this.next = start;
        }

        private LinkedMap.Node advance() {
            // Stops once the end bound has just been returned, or when there is no end because the
            // map was empty at creation.
            if (next == end || end == null) {
                return null;
            }
            return stepForward(next);
        }

        @Override
        public void onNodeRemoved(LinkedMap.Node removeTarget) {
            if ((end == removeTarget) && (removeTarget == next)) {
                next = end = null;
            }
            if (end == removeTarget) {
                end = stepBack(end);
            }
            if (next == removeTarget) {
                next = advance();
            }
        }

        abstract LinkedMap.Node stepBack(LinkedMap.Node n);

        abstract LinkedMap.Node stepForward(LinkedMap.Node n);

        @Override
        public Map.Entry next() {
            LinkedMap.Node n = next;
            next = advance();
            return n;
        }

        @Override
        public boolean hasNext() {
            return (next != null);
        }
    }

    /**
     * Mirror of AscendingIterator: forward follows prev and back follows next.
     */
    private static class DescendingIterator extends LinkedIterator {

        DescendingIterator(LinkedMap.Node start, LinkedMap.Node end) {
            super(start, end);
        }

        @Override
        Node stepBack(Node current) {
            return current.next;
        }

        @Override
        Node stepForward(Node current) {
            return current.prev;
        }
    }

    /**
     * Non-static, so it reads the map's current head; current is the last returned node, and first
     * means the next call starts at head.
     */
    public class SafeIterator extends RemovalListener implements Iterator {

        private Node current;
        private boolean first = true;

        SafeIterator() {}

        @Override
        void onNodeRemoved(Node removeTarget) {
            // Stepping to the removed node's prev keeps its successor reachable through prev.next
            // after relinking. With no prev, first is set again, so the next call returns the new
            // head.
            if (removeTarget == current) {
                current = current.prev;
                first = current == null;
            }
        }

        @Override
        public Map.Entry next() {
            if (first) {
                first = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            }
            return ((current != null) && (current.next != null));
        }
    }
}
