/*
 * Checks that checkNotNull throws NullPointerException and checkNotEmpty throws
 * IllegalArgumentException, each with the given name as the message.
 */
package games.my.mrgs.internal.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ChecksTest {

    @Test
    public void checksThrowWithTheGivenMessage() {
        try {
            Checks.checkNotNull(null, "callback");
            fail();
        } catch (NullPointerException e) {
            assertEquals("callback", e.getMessage());
        }
        // Both null and the empty string must count as empty.
        for (String value : new String[] {null, ""}) {
            try {
                Checks.checkNotEmpty(value, "userId");
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("userId", e.getMessage());
            }
        }
    }
}
