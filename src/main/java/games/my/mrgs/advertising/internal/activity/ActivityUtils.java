/*
 * Reports whether an activity has been destroyed; before JELLY_BEAN_MR1, where isDestroyed does
 * not exist, the answer is always false.
 */
package games.my.mrgs.advertising.internal.activity;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ActivityUtils {

    public static boolean isActivityDestroyed(@NonNull Activity activity) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed();
    }

}
