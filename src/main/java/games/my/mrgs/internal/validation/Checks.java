package games.my.mrgs.internal.validation;

import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.StringUtils;

/**
 * Argument checks for public entry points.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Checks {
    private Checks() {
    }

    /**
     * @throws NullPointerException with the message when value is null.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException with the message when value is null or empty.
     */
    public static String checkNotEmpty(String value, String message) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
