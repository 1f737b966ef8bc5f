/*
 * Holds three tests of MRGService.service(context, appId, appSecret, delegate). With the test
 * asset present, appId and secret come from the arguments, while the server URL, flags and
 * platform come from the file. An empty appId or secret throws IllegalArgumentException. A context
 * whose AssetManager lacks the file throws with a "Couldn't read MRGService.xml config!" prefix.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.ServiceConfig;
import games.my.mrgs.internal.platform.PlatformManager;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MRGService.service(context, appId, appSecret, delegate) with src/test/assets/MRGService.xml,
 * whose serverUrl is a closed local port: the test checks where the file's settings arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileStartTest {

    @Test
    public void startFromAssetFileUsesItsParams() {
        // Starts with a null delegate and no params object, so every other setting has to come
        // from the asset file.
        MRGService.service(RuntimeEnvironment.getApplication(), "file-app", "file-secret", null);

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        assertTrue(service.isInitialized());
        assertEquals("file-app", AppInfoBase.getInstance().getAppId());
        assertEquals("file-secret", AppInfoBase.getInstance().getSecret());
        MRGServiceParams params = ServiceConfig.getInstance().getParams();
        assertEquals("http://127.0.0.1:1/", params.getServerUrl());
        assertEquals("http://127.0.0.1:1/mobile/", service.getServiceInfo().getUrl());
        assertTrue(service.isDebuggable());
        assertTrue(service.isTestDevice());
        assertFalse(service.isCrashReportEnabled());
        // The file sets no UTM source, so it stays null.
        assertNull(params.getUtmSource());
        assertEquals("test-platform", PlatformManager.getInstance().getPlatform());
    }

    @Test
    public void emptyAppIdOrSecretIsRefused() {
        final Context context = RuntimeEnvironment.getApplication();
        // The two empty cases are separate assertThrows calls, so each is checked on its own and
        // not just the first to fail.
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                MRGService.service(context, "", "secret", null);
            }
        });
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                MRGService.service(context, "app", "", null);
            }
        });
    }

    @Test
    public void missingFileIsReported() {
        // An app without the asset: only the framework's assets.
        final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                // A new manager is returned on every call, so every asset lookup during start goes
                // to it.
                return new AssetManager();
            }
        };
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                MRGService.service(context, "app", "secret", null);
            }
        });
        // Only the prefix is fixed. The full message is passed as the failure text, so a mismatch
        // shows it.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't read MRGService.xml config!"));
    }
}
