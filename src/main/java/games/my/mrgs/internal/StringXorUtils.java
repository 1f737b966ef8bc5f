/*
 * Builds a string from an int array by XORing each entry with its index plus 39 and appending the
 * result as a char; AppInfo passes keyPartB through it to get its storage key.
 */
package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class StringXorUtils {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static String xorToString(int[] keyPart){
        String actualKey = "";
        for (int i = 0; i < keyPart.length; i++)  {
            // The entry at index 0 is XORed with 39, and the entry at index 2 with 41.
            actualKey += (char) (keyPart[i] ^ (i + 39));
        }
        return actualKey;
    }

    public static final int[] keyPartA = {};
    public static final int[] keyPartB = {};
    public static final int[] keyPartC = {};

}
