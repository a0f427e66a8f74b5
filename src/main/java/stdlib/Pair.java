/*
 * Holds two values as an immutable, serializable pair, with equality, hashing and text based on
 * both values.
 */
package stdlib;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair
        implements Serializable {
    /**
     * Either value may be null.
     */
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * component1 and component2 return the same values as getFirst and getSecond, for
     * destructuring.
     */
    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Pair) {
                Pair pair = (Pair) o;
                // Null-safe comparison: two null values count as equal.
                if (Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * A null value hashes as 0. Example: hashes 1 and 2 give 1*31+2 = 33.
     */
    @Override
    public int hashCode() {
        int secondHash = 0;
        Object value = this.first;
        int firstHash;
        if (value != null) {
            firstHash = value.hashCode();
        } else {
            firstHash = 0;
        }

        value = this.second;
        if (value != null) {
            secondHash = value.hashCode();
        }

        return (firstHash * 31 + secondHash);
    }

    @Override
    public String toString() {
        // Example: a pair of 1 and null prints as (1, null).
        return '(' + String.valueOf(this.first) + ", " + String.valueOf(this.second) + ')';
    }
}
