package example;

import android.app.Application;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Collections;

/**
 * The example host app: starts the SDK as an app does, pointed at the back-end server whose base
 * URL is given in the system property example.serverUrl.
 */
public class ExampleApp extends Application {

    static void say(String line) {
        System.out.println("[example] " + line);
        RunExample.outcomes.add(line);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MRGServiceParams params = MRGServiceParams.init("example-app", "example-secret");
        params.setServerUrl(System.getProperty("example.serverUrl"));
        MRGService.service(this, params, Collections.<MRGSModuleParams>emptyList(),
                new MRGSServerData.MRGSServerDataDelegate() {
                    @Override
                    public void loadServerDataDidFinished(MRGSMap data) {
                        say("server data received: " + data.asJsonString());
                    }

                    @Override
                    public void loadPromoBannersDidFinished(MRGSMap data) {
                    }
                });
        say("initialized: " + MRGService.getInstance().isInitialized());
    }
}
