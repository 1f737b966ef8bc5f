/*
 * Robolectric tests for MRGSHelper: encryption round trips, flattening nested maps and lists into
 * a query string, and MD5 file hashes with hash validation.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSHelperTest {

    @Test
    public void encryptDecryptRoundTripsWithEmptyAndNonEmptyKey() {
        byte[] data = "user data ü".getBytes(StandardCharsets.UTF_8);

        // Each key, the zero-length one included, must change the leading bytes of the data and
        // must decrypt back to the original.
        for (byte[] key : new byte[][] {new byte[0], "secret".getBytes(StandardCharsets.UTF_8)}) {
            byte[] encrypted = MRGSHelper.encrypt(data, key);
            // Only the first data.length bytes are compared, so the ciphertext may be longer than
            // the input.
            assertFalse(Arrays.equals(data, Arrays.copyOf(encrypted, data.length)));
            assertArrayEquals(data, MRGSHelper.decrypt(encrypted, key));
        }
    }

    @Test
    public void queryStringOfNestedMap() {
        MRGSList list = new MRGSList();
        list.add("p");
        list.add(2);
        MRGSMap map = new MRGSMap("action", "user Login")
                .addObject("params", new MRGSMap("want", "1&2").addObject("items", list));

        String query = MRGSHelper.buildQueryString(map, null);

        // Compared as sets because the order of map keys is not fixed; nested keys use brackets,
        // list items their index, a space becomes + and & becomes %26.
        assertEquals(new HashSet<>(Arrays.asList("action=user+Login", "params[want]=1%262",
                "params[items][0]=p", "params[items][1]=2")), new HashSet<>(Arrays.asList(query.split("&"))));
    }

    @Test
    public void fileHashIsTheMd5AnETagCarries() throws Exception {
        File file = File.createTempFile("hash", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        String hash = MRGSHelper.getFileHash(file.getAbsolutePath());

        // The MD5 hex digest of the five bytes "hello", so getFileHash on the file and computeHash
        // on the string must agree.
        assertEquals("5d41402abc4b2a76b9719d911017c592", hash);
        assertEquals(hash, MRGSHelper.computeHash("hello"));
        assertTrue(MRGSHelper.isValidHash(hash));
        // A hash wrapped in double quotes, as an ETag header value carries it, must not count as
        // valid.
        assertFalse(MRGSHelper.isValidHash("\"" + hash + "\""));
    }
}
