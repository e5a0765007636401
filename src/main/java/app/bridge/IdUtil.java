package app.bridge;

import java.util.regex.Pattern;

public abstract class IdUtil {
    public static final int DEFAULT_INT;

    static {
        DEFAULT_INT = 0;
        // Mobile number pattern, compiled when the class loads
        Pattern.compile("^1[3-9]\\d{9}$");
    }

    /**
     * For example, "image" followed by the current milliseconds. Ids with the same prefix collide
     * within one millisecond.
     */
    public static String makeUniqueId(String prefix) {
        return prefix + System.currentTimeMillis();
    }
}
