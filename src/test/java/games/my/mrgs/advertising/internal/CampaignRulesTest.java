/*
 * Builds campaigns from JSON through MRGSAdvertisingCampaign.fromMap and checks three rules that
 * need no server. They are which sized image CampaignPaths.getSuitableImage picks for a screen,
 * how odd field values parse, and that ZipExtractor.extract refuses entries that would land
 * outside its folder. Temporary files come from the TemporaryFolder rule, which deletes them after
 * each test.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign.ContentType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the loading rests on: image tier choice, campaign parsing, zip extraction.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A campaign as the answer's JSON decodes it; ' stands for ". */
    static MRGSAdvertisingCampaign campaign(String json) {
        // Swapping ' for " lets the JSON be written inside Java strings without escapes, so no
        // value here may contain an apostrophe.
        return MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(json.replace('\'', '"')));
    }

    private static void assertImage(String file, String hash, Pair<String, String> image) {
        assertEquals(file, image.first);
        assertEquals(hash, image.second);
    }

    @Test
    public void suitableImageIsTheLargestTierNotAboveTheLongerSide() {
        MRGSAdvertisingCampaign all = campaign("{'id': '1', 'creative_file': 'g.png', 'creative_file_hash': 'hg',"
                + " 'creative_file_800': '800.png', 'creative_file_hash_800': 'h800',"
                + " 'creative_file_1200': '1200.png', 'creative_file_hash_1200': 'h1200',"
                + " 'creative_file_1920': '1920.png', 'creative_file_hash_1920': 'h1920',"
                + " 'creative_file_2400': '2400.png', 'creative_file_hash_2400': 'h2400'}");
        // The longer side picks the tier, so 1080x2340 and 2340x1080 both get 1920: 2400 is above
        // 2340, and 1920 is the largest tier not above it.
        assertImage("1920.png", "h1920", CampaignPaths.getSuitableImage(all, 1080, 2340));
        assertImage("1920.png", "h1920", CampaignPaths.getSuitableImage(all, 2340, 1080));
        assertImage("2400.png", "h2400", CampaignPaths.getSuitableImage(all, 1600, 2560));
        assertImage("1200.png", "h1200", CampaignPaths.getSuitableImage(all, 720, 1280));
        // With a longer side of 480, below every sized tier, the 800 tier is still the answer when
        // it is present.
        assertImage("800.png", "h800", CampaignPaths.getSuitableImage(all, 320, 480));

        // a missing tier falls back to the next smaller one present
        MRGSAdvertisingCampaign gaps = campaign("{'id': '1', 'creative_file': 'g.png', 'creative_file_hash': 'hg',"
                + " 'creative_file_800': '800.png', 'creative_file_hash_800': 'h800',"
                + " 'creative_file_2400': '2400.png', 'creative_file_hash_2400': 'h2400'}");
        // 2400 is above 2340 and neither 1920 nor 1200 is given, so the search steps down to 800.
        assertImage("800.png", "h800", CampaignPaths.getSuitableImage(gaps, 1080, 2340));

        // no sized tier fits: the generic file
        MRGSAdvertisingCampaign large = campaign("{'id': '1', 'creative_file': 'g.png', 'creative_file_hash': 'hg',"
                + " 'creative_file_1200': '1200.png', 'creative_file_hash_1200': 'h1200'}");
        // Only the 1200 tier exists and there is no 800 tier, so the generic creative_file and its
        // hash are returned.
        assertImage("g.png", "hg", CampaignPaths.getSuitableImage(large, 480, 800));
    }

    @Test
    public void campaignParsingOfOddValues() {
        // An integral numeric sub_id comes back as its decimal string; a fractional one gives
        // null.
        assertEquals("42", campaign("{'id': '1', 'sub_id': 42}").getSubId());
        assertNull(campaign("{'id': '1', 'sub_id': 4.5}").getSubId());

        // A skip_time given as a string is read as a number, and a null click_time reads as 0.
        MRGSAdvertisingCampaign times = campaign("{'id': '1', 'skip_time': '5', 'click_time': null}");
        assertEquals(5, times.getSkipTime());
        assertEquals(0, times.getClickTime());

        // empty video and html5 names do not count; video wins over playable
        assertEquals(ContentType.STATIC, campaign("{'id': '1', 'creative_file': 'a.png',"
                + " 'creative_video_file': '', 'creative_html5_file': ''}").getContentType());
        assertEquals(ContentType.PLAYABLE, campaign("{'id': '1', 'creative_video_file': '',"
                + " 'creative_html5_file': 'p.zip'}").getContentType());
        assertEquals(ContentType.VIDEO, campaign("{'id': '1', 'creative_video_file': 'v.mp4',"
                + " 'creative_html5_file': 'p.zip'}").getContentType());

        // malformed data gives no campaign instead of a crash
        assertNull(campaign("{'id': '1', 'skip_time': 'five'}"));
        // Each of these three inputs fails parsing and fromMap returns null: a non-numeric time, a
        // numeric id, and a null video file name.
        assertNull(campaign("{'id': 1}"));
        assertNull(campaign("{'id': '1', 'creative_video_file': null}"));
    }

    /**
     * Writes a zip with one entry per name. Names ending in "/" become empty directory entries;
     * the others hold their own name as content.
     */
    private File zip(String... entries) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void zipEntriesOutsideTheFolderAreRefused() throws IOException {
        File root = temp.newFolder("cache");
        File dir = new File(root, "ads");
        File sibling = new File(root, "ads2");
        assertTrue(dir.mkdirs() && sibling.mkdirs());

        assertTrue(ZipExtractor.extract(dir.getPath(), zip("index.html", "img/", "img/a.png")));
        assertTrue(new File(dir, "index.html").isFile());
        assertTrue(new File(dir, "img/a.png").isFile());

        // A parent-relative entry makes extract return false, and nothing is written next to the
        // target folder.
        assertFalse(ZipExtractor.extract(dir.getPath(), zip("../evil.html")));
        assertFalse(new File(root, "evil.html").exists());
        // a sibling folder whose name starts with the target's
        assertFalse(ZipExtractor.extract(dir.getPath(), zip("../ads2/evil.html")));
        assertFalse(new File(sibling, "evil.html").exists());
    }
}
