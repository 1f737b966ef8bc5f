/*
 * Keeps one process-wide record of shown ad campaigns, split into a roller map and a map for all
 * other types, both keyed by campaign id. The constructor reads stored items and then drops those
 * older than a week. markShown stamps a campaign with the current time and writes the pruned full
 * list back to storage. getHistory prunes and returns both maps' items together.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertHistoryManager {
    /**
     * Created lazily in getInstance with a double check inside a class lock.
     */
    private static AdvertHistoryManager instance;

    @NonNull private final Supplier<Integer> timeProvider;
    @NonNull private final HistoryStorage<List<AdvertHistoryItem>> storage;

    private final Map<String, AdvertHistoryItem> rollerHistory = new HashMap<>();
    private final Map<String, AdvertHistoryItem> campaignHistory = new HashMap<>();

    /**
     * Takes storage and a clock from the caller, so other code in this package can build a manager
     * with its own dependencies.
     */
    AdvertHistoryManager(@NonNull final HistoryStorage<List<AdvertHistoryItem>> storage,
                         @NonNull final Supplier<Integer> timeProvider) {
        this.storage = storage;
        this.timeProvider = timeProvider;
        load();
        removeExpired();
    }

    private static AdvertHistoryManager createDefault() {
        final HistoryStorage<List<AdvertHistoryItem>> storage = new SharedPrefsHistoryStorage(MRGService.getAppContext());
        final Supplier<Integer> timeProvider =  new ServerTimeProvider();
        return new AdvertHistoryManager(storage, timeProvider);
    }

    public static AdvertHistoryManager getInstance() {
        AdvertHistoryManager localInstance = instance;
        if (localInstance == null) {
            synchronized (AdvertHistoryManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = createDefault();
                }
            }
        }
        return localInstance;
    }

    private void removeExpired() {

        // Example: an item with viewTime 1000 is removed once current reaches 605800 (1000 +
        // 604800).
        final long current = timeProvider.get();

        // 1. Working with Roller History (entries expire after one week, in seconds)
        for (AdvertHistoryItem item : new ArrayList<>(rollerHistory.values())) {
            if (item.viewTime + 604800L <= current) {
                rollerHistory.remove(item.campaignId);
            }
        }

        // 2. Working with Campaign History (entries expire after one week, in seconds)
        for (AdvertHistoryItem item : new ArrayList<>(campaignHistory.values())) {
            if (item.viewTime + 604800L <= current) {
                campaignHistory.remove(item.campaignId);
            }
        }
    }

    private void load() {
        for (AdvertHistoryItem item : storage.read()) {
            // Any type other than ROLLER goes to campaignHistory; a later item with the same id
            // replaces the earlier one.
            if (item.type != AdvertHistoryItem.CampaignType.ROLLER) {
                campaignHistory.put(item.campaignId, item);
            } else {
                rollerHistory.put(item.campaignId, item);
            }
        }
    }

    private void save(@NonNull final String campaignId,
                             @NonNull final AdvertHistoryItem.CampaignType type){
        // The new item takes the current time, which restarts that campaign's one-week expiry.
        AdvertHistoryItem item = AdvertHistoryItem.create(campaignId, type, timeProvider.get());

        campaignHistory.remove(campaignId);
        campaignHistory.put(campaignId, item);

        // Rewrites the whole stored list, already pruned by getHistory.
        storage.write(getHistory());
    }

    @NonNull
    public synchronized List<AdvertHistoryItem> getHistory() {
        removeExpired();
        List<AdvertHistoryItem> historyItems = new ArrayList<>(campaignHistory.values());
        historyItems.addAll(rollerHistory.values());
        return historyItems;
    }

    public synchronized void markShown(@NonNull MRGSAdvertisingCampaign campaign) {
        // STATIC content maps to STATIC and every other content type maps to VIDEO; this path
        // never produces ROLLER.
        AdvertHistoryItem.CampaignType type = (campaign.getContentType() == MRGSAdvertisingCampaign.ContentType.STATIC) ? AdvertHistoryItem.CampaignType.STATIC : AdvertHistoryItem.CampaignType.VIDEO;
        save(campaign.getCampaignId(), type);
    }
}
