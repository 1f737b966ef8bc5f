/*
 * Checks the advert watch history against a fake clock. Entries a week old or older are dropped
 * when read, and markShown writes through SharedPrefsHistoryStorage, so a new manager on the same
 * storage sees it. A repeat show of one campaign replaces its entry, and a week later nothing is
 * left. The clock is a Supplier<Integer> that reads the mutable now field, so every manager built
 * with it sees each change to now.
 */
package games.my.mrgs.advertising.internal.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch history: one week per entry, kept in preferences across runs.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryExpiryTest {
    /**
     * Seconds in seven days: 7 × 24 × 3600 = 604800.
     */
    private static final int WEEK = 604800;

    /**
     * Current time in seconds. It starts well above WEEK, so now - WEEK stays positive.
     */
    private int now = 2000000;
    private final Supplier<Integer> clock = new Supplier<Integer>() {
        @Override
        public Integer get() {
            return now;
        }
    };

    /**
     * Formats each entry as id:TYPE@time and sorts them, so the assertions do not depend on the
     * order the history comes back in.
     */
    private static List<String> entries(List<AdvertHistoryItem> items) {
        List<String> result = new ArrayList<>();
        for (AdvertHistoryItem item : items) {
            result.add(item.campaignId + ":" + item.type + "@" + item.viewTime);
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void entriesExpireAfterAWeekAndOutliveARestart() {
        SharedPrefsHistoryStorage storage = new SharedPrefsHistoryStorage(RuntimeEnvironment.getApplication());
        // Entry 1 is exactly a week old and is dropped on read. VIDEO for 2 is one second younger
        // and kept. ROLLER for 2 is 10 s old. So an age of 604800 expires while 604799 stays.
        storage.write(Arrays.asList(
                AdvertHistoryItem.create("1", AdvertHistoryItem.CampaignType.STATIC, now - WEEK),
                AdvertHistoryItem.create("2", AdvertHistoryItem.CampaignType.VIDEO, now - WEEK + 1),
                AdvertHistoryItem.create("2", AdvertHistoryItem.CampaignType.ROLLER, now - 10)));

        AdvertHistoryManager manager = new AdvertHistoryManager(storage, clock);
        assertEquals(Arrays.asList("2:ROLLER@" + (now - 10), "2:VIDEO@" + (now - WEEK + 1)),
                entries(manager.getHistory()));

        // a playable is kept as VIDEO; a new run reads what the last one stored
        manager.markShown(MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(
                "{\"id\": \"3\", \"creative_html5_file\": \"p.zip\"}")));
        AdvertHistoryManager restarted = new AdvertHistoryManager(storage, clock);
        assertEquals(Arrays.asList("2:ROLLER@" + (now - 10), "2:VIDEO@" + (now - WEEK + 1), "3:VIDEO@" + now),
                entries(restarted.getHistory()));

        // another show of the same campaign replaces its time
        now += 1;
        restarted.markShown(MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(
                "{\"id\": \"3\", \"creative_video_file\": \"v.mp4\"}")));
        // Campaign 3 keeps a single entry, now stamped 2000001.
        assertEquals(Arrays.asList("2:ROLLER@" + (now - 11), "3:VIDEO@" + now), entries(restarted.getHistory()));

        // a week later nothing is left to send
        now += WEEK;
        // Once every entry has aged out, the serializer returns null, so nothing is sent.
        assertNull(HistorySerializer.of(restarted.getHistory()));
        // A manager built fresh on the same storage and clock also finds no entries.
        assertEquals(new ArrayList<String>(), entries(new AdvertHistoryManager(storage, clock).getHistory()));
    }
}
