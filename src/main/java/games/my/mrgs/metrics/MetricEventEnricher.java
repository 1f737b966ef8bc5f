/*
 * Rebuilds a metric event with device, user and app identity fields once the device identifier is
 * delivered, then passes the result to the given consumer. The consumer is called from inside the
 * identifier callback, not by enrich itself.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.IdfaValues;
import games.my.mrgs.internal.mygames.MyGamesUserInfo;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Adds device, user and app details to a {@link MetricEvent}.
 */
final class MetricEventEnricher {

    public static void enrich(@NonNull final MetricEvent event,
                              @NonNull final Consumer<MetricEvent> consumer) {
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                // Works on a copy of the event's entries, so the passed event's map is not
                // changed; any lookup below that returns null is skipped by put.
                MetricEvent.Builder builder = event.toBuilder();
                builder.put("deviceId", openUDID);
                builder.put("userId", MRGSUsers.getInstance().getCurrentUserId());
                builder.put("mygamesUserId", MyGamesUserInfo.getUserId());
                builder.put("idfa", IdfaValues.getIdfa());
                builder.put("idfv", IdfaValues.getIdfv());
                builder.put("country", MRGSDevice.getInstance().getCountry());
                builder.put("language", MRGSDevice.getInstance().getLanguage());
                builder.put("appVersion", AppInfoBase.getInstance().getAppVersion());
                builder.put("appBuild", AppInfoBase.getInstance().getAppBuild());

                // The push token goes under the appsflyerId key and only when non-empty; the cast
                // requires MRGService.getInstance() to be an MRGServiceImpl.
                String pushToken = ((MRGServiceImpl) MRGService.getInstance()).getPushToken();
                if (StringUtils.isNotEmpty(pushToken)) {
                    builder.put("appsflyerId", pushToken);
                }

                // build() sets eventTime again, so the time sent is when enrichment finished.
                consumer.accept(builder.build());
            }
        });
    }
}
