/*
 * Hands out advert handler objects kept by the advertising module. getInstance returns the handler
 * registered at index 0. create builds a new handler, passes the current handler count as its
 * index, then registers it. Both methods log an error but still carry on when the module is not
 * yet initialized.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingFactory {
    @NonNull
    public static MRGSAdvert getInstance() {
        if(!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }

        return MRGSAdvertisingModule.getInstance().getHandler(0);
    }

    @NonNull
    public static MRGSAdvert create(final boolean onlyVideo) {
        if(!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }

        AdvertImpl advertising = new AdvertImpl(MRGService.getAppContext(), onlyVideo, MRGSAdvertisingModule.getInstance().getHandlerCount());
        MRGSAdvertisingModule.getInstance().addHandler(advertising);

        return advertising;
    }
}
