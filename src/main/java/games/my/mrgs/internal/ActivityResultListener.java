/*
 * Receives activity results; MRGServiceImpl.dispatchActivityResult hands each result to every
 * listener added through addActivityResultListener.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ActivityResultListener {

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

}
