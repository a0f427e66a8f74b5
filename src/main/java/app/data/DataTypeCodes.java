/*
 * Converts DataType values to and from integer codes through two hand-kept maps that must mirror
 * each other; codes 0 to 15 follow the enum's declaration order.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public abstract class DataTypeCodes {
    /**
     * A constant added to DataType but not to this map gets code 0 from toCode, the same code as
     * Hidden.
     */
    private static Map<DataType, Integer> typeToCode = new HashMap<DataType, Integer>() {{
        put(DataType.Hidden, 0);
        put(DataType.Accessibility, 1);
        put(DataType.Account, 2);
        put(DataType.Application, 3);
        put(DataType.Bookmark, 4);
        put(DataType.Calendar, 5);
        put(DataType.CallHistory, 6);
        put(DataType.Contact, 7);
        put(DataType.Container, 8);
        put(DataType.Display, 9);
        put(DataType.File, 10);
        put(DataType.Message, 11);
        put(DataType.Image, 12);
        put(DataType.Video, 13);
        put(DataType.SIM, 14);
        put(DataType.GarviBex, 15);
    }};

    private static Map<Integer, DataType> codeToType = new HashMap<Integer, DataType>() {{
        put(0, DataType.Hidden);
        put(1, DataType.Accessibility);
        put(2, DataType.Account);
        put(3, DataType.Application);
        put(4, DataType.Bookmark);
        put(5, DataType.Calendar);
        put(6, DataType.CallHistory);
        put(7, DataType.Contact);
        put(8, DataType.Container);
        put(9, DataType.Display);
        put(10, DataType.File);
        put(11, DataType.Message);
        put(12, DataType.Image);
        put(13, DataType.Video);
        put(14, DataType.SIM);
        put(15, DataType.GarviBex);
    }};

    /**
     * Unknown codes fall back to Hidden: fromCode(99) gives Hidden, while fromCode(10) gives File.
     */
    public static DataType fromCode(int code) {
        if (!codeToType.containsKey(code))
            return DataType.Hidden;
        return codeToType.get(code);
    }

    /**
     * Null or unmapped values give 0; for example, toCode(DataType.Video) is 13.
     */
    public static int toCode(DataType value) {
        if (!typeToCode.containsKey(value))
            return 0;
        return typeToCode.get(value);
    }
}
