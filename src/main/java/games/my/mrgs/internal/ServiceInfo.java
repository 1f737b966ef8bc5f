package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

/**
 * The server addresses of the running service.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ServiceInfo extends ServerConfig {
}
