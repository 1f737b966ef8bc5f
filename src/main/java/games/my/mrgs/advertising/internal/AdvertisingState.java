/*
 * Diagnostic record for the advertising module, registered with ServerDataRegistry by the module's
 * init. It keeps two flags that are set once and never cleared, and turns them into a status
 * description and an advice text. The advice only reports a call that was made without the other
 * one.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.ServerDataRegistry;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AdvertisingState extends ServerDataRegistry.ModuleData {
    private boolean loadCalled;
    private boolean showCalled;

    private AdvertisingState() {}

    @NonNull
    @Override
    public String getDescription() {
        // isEnabled is always printed as true, whatever the flags hold; only the two call flags
        // vary.
        return "MRGSAdvertising{\n" +
                "\tisEnabled: true\n" +
                "\tisLoadContentCalled: " + loadCalled + '\n' +
                "\tisShowContentCalled: " + showCalled + '\n' +
                '}';
    }

    @NonNull
    @Override
    public String getAdvice() {
        // Returns an empty string when both calls were seen or when neither was seen; each
        // one-sided case appends a single newline-terminated line, and the two cases cannot both
        // apply.
        String advice = "";

        if(showCalled && !loadCalled) {
            advice += "Only show advertising method call detected. You should call load advertising method before show advertising method.\n";
        }

        if(loadCalled && !showCalled) {
            advice += "Only load advertising method call was detected. You should call show method to display mrgs advertising.\n";
        }

        return advice;
    }

    public void markShowCalled() {
        showCalled = true;
    }

    public void markLoadCalled() {
        loadCalled = true;
    }
}
