/*
 * A dialog fragment whose only added behaviour is passing the attaching activity's application
 * context to the service when it attaches.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.app.DialogFragment;

import games.my.mrgs.internal.MRGServiceImpl;

public class AdvertisingFragment extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Ensures the service holds an application context.
        MRGServiceImpl.setAppContext(activity.getApplicationContext());
    }
}
