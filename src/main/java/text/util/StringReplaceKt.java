/*
 * Provides string region comparison and replace-all, both with or without case sensitivity and
 * with Kotlin-style null checks on their arguments. replace finds each match left to right and
 * copies the text between matches, followed by the new value, into one StringBuilder.
 */
package text.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

abstract class StringReplaceKt
{
    public static final boolean regionMatchesImpl(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");

        // Without ignoreCase, the overload that compares characters exactly is used.
        if (ignoreCase) {
            return str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
        }

        return str.regionMatches(thisOffset, other, otherOffset, length);
    }

    // Default-argument variant: ignoreCase becomes false when bit 4 of mask is set
    public static /* synthetic */ String replace(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return replace(str, oldValue, newValue, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static final String replace(String replace, String oldValue, String newValue, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(replace, "<this>");
        Intrinsics.checkNotNullParameter(oldValue, "oldValue");
        Intrinsics.checkNotNullParameter(newValue, "newValue");
        
        // When nothing matches, the input string itself is returned and no builder is made.
        int i = StringsKt.indexOf(replace, oldValue, 0, ignoreCase);
        if (i < 0) {
            return replace;
        }
        int length = oldValue.length();
        // The step is at least one, so an empty oldValue still advances: "ab" with "" replaced by
        // "-" matches at 0, 1 and 2 and yields "-a-b-".
        int searchStep = RangesKt.coerceAtLeast(length, 1);
        // This sizes the builder for a single replacement only; a negative value means the int sum
        // overflowed.
        int capacity = (replace.length() - length) + newValue.length();
        if (capacity < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder sb = new StringBuilder(capacity);
        int copyStart = 0;
        do {
            sb = sb.append(replace, copyStart, i).append(newValue);
            copyStart = i + length;
            // A match at the very end, possible only with an empty oldValue, ends the loop so no
            // search starts past the string's end.
            if (i >= replace.length()) {
                break;
            }
            i = StringsKt.indexOf(replace, oldValue, i + searchStep, ignoreCase);
        } while (i > 0);
        // Text after the last match is appended once the loop ends.
        sb.append(replace, copyStart, replace.length());
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "stringBuilder.append(this, i, length).toString()");
    
        return result;
    }
}
