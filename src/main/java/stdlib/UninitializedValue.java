/*
 * A single marker object meaning a lazy value is not computed yet.
 */
package stdlib;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
