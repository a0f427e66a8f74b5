package app.core;

/**
 * An int holder that a method can fill in for its caller.
 */
public class MutableInt {
    private int value;

    public MutableInt() {
    }

    public MutableInt(int value) {
        this.value = value;
    }

    public int get() {
        return this.value;
    }

    public void set(int value) {
        this.value = value;
    }
}
