/*
 * Robolectric tests for MRGSArchive: a nested map must survive encoding and decoding intact, and
 * damaged or foreign bytes must decode to null.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSArchiveTest {

    /**
     * Covers a non-ASCII string, a null list entry, a float nested in a map, an int, a long beyond
     * the int range, a double, a boolean and a null map value, so the round trip must keep each
     * type.
     */
    private static MRGSMap sample() {
        MRGSList list = new MRGSList();
        list.add("é");
        list.add(null);
        list.add(new MRGSMap("deep", 3.25f));
        MRGSMap user = new MRGSMap("userId", "u-1").addObject("registerTime", 1700000000)
                .addObject("big", 1L << 40).addObject("rate", 0.5d);
        return new MRGSMap("user", user).addObject("list", list).addObject("ok", true).addObject("none", null);
    }

    @Test
    public void roundTripKeepsValuesAndTypes() {
        MRGSMap map = sample();

        byte[] bytes = MRGSArchive.fromObject(map).toBytes();

        assertEquals(map, MRGSArchive.decode(bytes));
    }

    @Test
    public void decodeOfBadBytesGivesNull() {
        byte[] bytes = MRGSArchive.fromObject(sample()).toBytes();

        // Dropping the last byte and appending one must both fail, so decode rejects both
        // truncated input and trailing data.
        assertNull(MRGSArchive.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertNull(MRGSArchive.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertNull(MRGSArchive.decode("not an archive at all".getBytes()));
        assertNull(MRGSArchive.decode(new byte[] {'A', 'R', 'C', 1, 8, 0x7f, 0, 0, 0}));
    }
}
