package utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /** Macro in a monitor URL that stands for the click area (0 button or body, 1 hot area, 3 whole view). */
    public static final String ACTION_TYPE_MACRO = "__ACTION_TYPE__";

    /** A copy of the list, empty for null. */
    public static List<String> copyOf(List<String> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** A copy of the list with the click-area macro in each entry set to the given type. */
    public static List<String> withActionType(List<String> list, int actionType) {
        List<String> result = new ArrayList<>();
        for (String s : copyOf(list)) {
            result.add(s == null ? null : s.replace(ACTION_TYPE_MACRO, String.valueOf(actionType)));
        }
        return result;
    }
}
