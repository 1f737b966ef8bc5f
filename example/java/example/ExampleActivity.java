package example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;

/**
 * The example's screen: sets a user, asks for server data, loads an advert and shows it.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSUsers.getInstance().setUserId("example-player");
        ExampleApp.say("user id: " + MRGSUsers.getInstance().getCurrentUserId());
        MRGSServerData.getInstance().loadData();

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
