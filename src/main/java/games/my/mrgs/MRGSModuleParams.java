package games.my.mrgs;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Settings of one module, passed to {@code MRGService.service(...)}; the module with the same
 * name receives them as a JSONObject at init.
 */
public class MRGSModuleParams {
    private final String moduleName;
    private final JSONObject settings;

    public MRGSModuleParams(@NonNull String moduleName, @NonNull JSONObject settings) {
        this.moduleName = moduleName;
        this.settings = settings;
    }

    @NonNull
    public String getModuleName() {
        return moduleName;
    }

    @NonNull
    public JSONObject getSettings() {
        return settings;
    }
}
