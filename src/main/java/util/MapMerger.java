package util;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Adds the entries of one count map into another, combining the values of keys found in both.
 */
public final class MapMerger {

    private MapMerger() {
    }

    /**
     * Merges source into target in place and returns target; a key only in source is copied, a
     * key in both gets combine(targetValue, sourceValue).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> merge(Map target, Map source,
            BiFunction<Integer, Integer, Integer> combine) {
        Map<String, Integer> result = (Map<String, Integer>) target;
        for (Map.Entry<String, Integer> entry : ((Map<String, Integer>) source).entrySet()) {
            result.merge(entry.getKey(), entry.getValue(), combine);
        }
        return result;
    }
}
