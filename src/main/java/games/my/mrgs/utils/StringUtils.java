package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StringUtils
{
    /**
     * Returns the masked representation of the given string. Strings longer
     * than eight characters keep only the first four and the last four
     * characters, joined by "...".
     * 
     * @param s
     *            The string
     * @return The masked string
     */
    @Nullable public static String mask(@Nullable final String s)
    {
        if (StringUtils.isEmpty(s))
        {
            return s;
        }

        // Strings of eight characters or fewer come back unchanged. Example: "abcdefghij" becomes
        // "abcd...ghij".
        if (s.length() > 8)
        {
            return new StringBuilder(s.substring(0, 4)).append("...")
                    .append(s.substring(s.length() - 4)).toString();
        }

        return s;
    }

    public static boolean isEmpty(@Nullable final CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable final CharSequence cs)
    {
        return !isEmpty(cs);
    }

    /**
     * Values are appended by their string form, so null elements appear as "null". Example:
     * separator ", " and {1, "a"} give "1, a".
     */
    @NonNull
    public static String join(@NonNull final CharSequence separator, @NonNull final Object[] values)
    {
        final int length = values.length;
        if (length == 0)
        {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(values[0]);
        for (int i = 1; i < length; ++i)
        {
            sb.append(separator).append(values[i]);
        }

        return sb.toString();
    }
}
