/*
 * Tests MRGSMap lookups and its JSON round trip on one nested sample. getFromPath walks nested
 * maps, the two-argument get supplies a default, and asJsonString must agree with MRGSJson in both
 * directions.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import games.my.mrgs.utils.MRGSJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSMapTest {

    /**
     * Builds a fresh map with a nested map, a list holding a string, an integer and a map, a
     * string with quotes and a non-ASCII letter, an integer and a boolean, so both escaping and
     * nesting are exercised.
     */
    private static MRGSMap sample() {
        MRGSList list = new MRGSList();
        list.add("a");
        list.add(2);
        list.add(new MRGSMap("inList", true));
        MRGSMap vendor = new MRGSMap("VENDOR", "acme").addObject("rate", 1.5);
        return new MRGSMap("SENDING_PARAMS", vendor)
                .addObject("list", list)
                .addObject("name", "x \"y\" ü")
                .addObject("count", 7)
                .addObject("flag", false);
    }

    @Test
    public void pathAndDefaultLookups() {
        MRGSMap map = sample();
        map.put("nothing", null);

        assertEquals("acme", map.getFromPath("SENDING_PARAMS", "VENDOR"));
        assertNull(map.getFromPath("SENDING_PARAMS", "MISSING"));
        assertNull(map.getFromPath("MISSING", "VENDOR"));
        // "name" holds a string, so walking into it must give null rather than fail.
        assertNull(map.getFromPath("name", "VENDOR"));
        assertEquals(7, map.get("count", 0));
        assertEquals(0, map.get("missing", 0));
        assertEquals("d", map.get("nothing", "d"));
    }

    @Test
    public void jsonRoundTripKeepsNestedMapsAndLists() {
        MRGSMap map = sample();

        String json = map.asJsonString();

        assertEquals(json, MRGSJson.stringWithMap(map));
        assertEquals(map, MRGSJson.mapWithString(json));
    }
}
