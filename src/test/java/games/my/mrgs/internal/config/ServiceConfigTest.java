/*
 * Checks ServiceConfig.init. With advertising module params set, two init calls still yield one
 * module, built from the listed class name and reporting the module name, and the given settings
 * object is kept under that name. After the params are set to null, a further init leaves the
 * settings map empty.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.ServiceModule;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigTest {

    @Test
    public void initCreatesTheListedModulesOnceAndKeysTheirSettingsByName() {
        ServiceConfig config = ServiceConfig.getInstance();
        JSONObject settings = new JSONObject();
        config.setModuleParams(Collections.singletonList(new MRGSModuleParams(MRGSModules.ADVERTISING.moduleName, settings)));

        config.init(RuntimeEnvironment.getApplication());
        // The second call must not add a second module; the size check below catches a duplicate.
        config.init(RuntimeEnvironment.getApplication());

        assertEquals(1, config.getModules().size());
        BaseModule module = config.getModules().values().iterator().next();
        assertEquals(MRGSModules.ADVERTISING.className, module.getClass().getName());
        assertEquals(MRGSModules.ADVERTISING.moduleName, ((ServiceModule) module).getName());
        // assertSame requires the very settings object that was passed in, not an equal copy.
        assertSame(settings, config.getModuleSettings().get(MRGSModules.ADVERTISING.moduleName));

        config.setModuleParams(null);
        config.init(RuntimeEnvironment.getApplication());
        assertTrue(config.getModuleSettings().isEmpty());
    }
}
