package app.sleep.util;

/**
 * Small helpers for boxed integers read from maps.
 */
public final class IntUtils {

    private IntUtils() {
    }

    /**
     * The value, or 0 when it is null (a key not yet in the map).
     */
    public static int orZero(Integer value) {
        return value == null ? 0 : value;
    }
}
