package example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * The example's screen: sets a user, asks for server data and geo-IP, loads an advert and shows it.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSUsers.getInstance().setUserId("example-player");
        ExampleApp.say("user id: " + MRGSUsers.getInstance().getCurrentUserId());
        MRGSServerData.getInstance().loadData();
        MRGService.getInstance().requestGeoIp(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo info, MRGSError error) {
                ExampleApp.say(info != null ? "geo-IP country: " + info.getCountry() : "geo-IP failed: " + error.getMessage());
            }
        });

        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                ExampleApp.say("advert loaded, can show: " + advert.canShowContent());
                advert.showContent("example");
            }

            @Override
            public void onAdvertisingLoadingError() {
                ExampleApp.say("advert failed to load");
            }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            @Override
            public void onAdvertisingFinished(boolean skipped) {
                ExampleApp.say("advert finished, skipped: " + skipped);
            }
        });
        advert.loadContent();
    }
}
