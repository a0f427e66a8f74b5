/*
 * Builds a Pair from two values, first and second in argument order.
 */
package stdlib;

public abstract class TuplesKt {
    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
