/*
 * Supplies a value on demand through getValue.
 */
package stdlib;

public interface Lazy
{

    Object getValue();

}
