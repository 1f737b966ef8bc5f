/*
 * Supplies the current time for history stamps and expiry, using the service's server time when it
 * is positive and local time otherwise.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Supplier;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ServerTimeProvider implements Supplier<Integer> {
    @Override
    public Integer get() {
        final MRGService service = MRGService.getInstance();
        return service.getServerTime() > 0 ? service.getServerTime() : MRGSHelper.getLocalTime();
    }
}
