package queue;

import java.util.LinkedList;

/**
 * A first-in first-out queue of objects; poll takes from the head and returns null when empty.
 */
public class SimpleQueue {
    private final LinkedList<Object> items = new LinkedList<>();

    public synchronized void add(Object item) {
        items.addLast(item);
    }

    public synchronized Object poll() {
        return items.pollFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized void clear() {
        items.clear();
    }
}
