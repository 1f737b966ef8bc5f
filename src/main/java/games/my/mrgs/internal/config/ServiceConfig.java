/*
 * Loads the SDK's service params from an XML asset, holds the per-module params and settings, and
 * creates module instances by reflection, all in one process-wide instance whose public methods,
 * apart from getInstance, lock on that instance. read or setParams supplies the params.
 * setModuleParams must come before init, because init copies the module params into the settings
 * map while it builds the module map from the MRGSModules list. getModules and getModuleSettings
 * then hand out the maps that init filled.
 */
package games.my.mrgs.internal.config;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.utils.IoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The params, module params and modules of the running SDK.
 * <p>
 * {@link #read} takes the params from assets/MRGService.xml: one root element {@code MRGService}
 * whose attributes are the settings of {@link MRGServiceParams}; each is optional:
 * <pre>
 * &lt;MRGService serverUrl="http://127.0.0.1:5555" debuggable="false" crashReportEnabled="false"
 *     testDevice="false" utmSource="" platform=""/&gt;
 * </pre>
 * The booleans are "true" or "false"; the app id and secret are given to read, not in the file.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ServiceConfig {

    /**
     * Opened through the app's AssetManager, so the file must sit at the root of the assets
     * folder.
     */
    private static final String CONFIG_FILE = "MRGService.xml";
    private static final String ROOT_ELEMENT = "MRGService";

    private static final ServiceConfig instance = new ServiceConfig();

    private MRGServiceParams params;
    /**
     * Starts as the empty list so init can run even if setModuleParams was never called.
     */
    private List<MRGSModuleParams> moduleParams = Collections.emptyList();
    /**
     * Linked, so iteration follows the order of MRGSModules.values(); each entry is keyed by the
     * module's own class.
     */
    private final Map<Class<? extends BaseModule>, BaseModule> modules = new LinkedHashMap<>();
    private final Map<String, JSONObject> moduleSettings = new HashMap<>();

    private ServiceConfig() {
    }

    @NonNull
    public static ServiceConfig getInstance() {
        return instance;
    }

    /**
     * Sets the params from assets/MRGService.xml.
     *
     * @return false when the file is absent or cannot be read
     */
    public synchronized boolean read(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Skips the prolog, comments and whitespace up to the first start tag; a document with
            // no element ends the loop at END_DOCUMENT and then fails the check below.
            int type = parser.next();
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
            if (type != XmlPullParser.START_TAG || !ROOT_ELEMENT.equals(parser.getName())) {
                MRGSLog.error(CONFIG_FILE + " has no " + ROOT_ELEMENT + " root element");
                return false;
            }

            // The new params are filled completely before being assigned, so a failure anywhere
            // above leaves the earlier params unchanged.
            MRGServiceParams result = MRGServiceParams.init(appId, appSecret);
            result.setServerUrl(parser.getAttributeValue(null, "serverUrl"));
            // Boolean.parseBoolean ignores case and gives false for a missing attribute:
            // debuggable="TRUE" gives true, while "yes" or no attribute gives false.
            result.setDebuggable(Boolean.parseBoolean(parser.getAttributeValue(null, "debuggable")));
            result.setCrashReportEnabled(Boolean.parseBoolean(parser.getAttributeValue(null, "crashReportEnabled")));
            result.setTestDevice(Boolean.parseBoolean(parser.getAttributeValue(null, "testDevice")));
            result.setUtmSource(parser.getAttributeValue(null, "utmSource"));
            result.setPlatform(parser.getAttributeValue(null, "platform"));
            params = result;
            return true;
        } catch (FileNotFoundException e) {
            MRGSLog.d(CONFIG_FILE + " not found in assets");
            return false;
        } catch (IOException | XmlPullParserException e) {
            MRGSLog.error("Couldn't read " + CONFIG_FILE, e);
            return false;
        } finally {
            // Runs on every exit, including the early false return for a wrong root element.
            IoUtils.closeQuietly(in);
        }
    }

    public synchronized void setParams(@NonNull MRGServiceParams params) {
        this.params = params;
    }

    public synchronized MRGServiceParams getParams() {
        return params;
    }

    public synchronized void setModuleParams(@Nullable List<MRGSModuleParams> moduleParams) {
        // A null list becomes the empty list, so init never iterates over null.
        this.moduleParams = moduleParams != null ? moduleParams : Collections.<MRGSModuleParams>emptyList();
    }

    /**
     * Creates the modules of {@link MRGSModules} whose classes are on the class path, and keys the
     * module params by module name.
     */
    public synchronized void init(@NonNull Context context) {
        // Each call rebuilds the map from scratch, so a repeated init replaces the old instances
        // with new ones.
        modules.clear();
        for (MRGSModules module : MRGSModules.values()) {
            Class<?> type;
            try {
                // A module whose class is not packaged is skipped with a debug log, not an error.
                type = Class.forName(module.className);
            } catch (ClassNotFoundException e) {
                MRGSLog.d("Module " + module.moduleName + " is not on the class path");
                continue;
            }
            try {
                // asSubclass throws ClassCastException when the class does not extend BaseModule,
                // and getDeclaredConstructor needs a no-argument constructor, which setAccessible
                // lets be private. Either failure logs an error and skips only that module.
                Constructor<? extends BaseModule> constructor = type.asSubclass(BaseModule.class).getDeclaredConstructor();
                constructor.setAccessible(true);
                // The declaring class of the constructor is the module class itself, so the key is
                // the class loaded by name.
                modules.put(constructor.getDeclaringClass(), constructor.newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                MRGSLog.error("Couldn't create module " + module.moduleName, e);
            }
        }

        moduleSettings.clear();
        for (MRGSModuleParams moduleParam : moduleParams) {
            // When two params share a module name, the later one in the list wins.
            moduleSettings.put(moduleParam.getModuleName(), moduleParam.getSettings());
        }
    }

    @NonNull
    public synchronized Map<Class<? extends BaseModule>, BaseModule> getModules() {
        // Returns the map itself, not a copy, so a later init call clears and refills what the
        // caller holds.
        return modules;
    }

    @NonNull
    public synchronized Map<String, JSONObject> getModuleSettings() {
        return moduleSettings;
    }
}
