package games.my.mrgs.testing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowLog;

import stubs.BackendServer;

/**
 * An action listener as a host app adds one, recording what reaches it, and look-ups in what the
 * stand-in received and in the SDK log.
 */
public final class Recorder implements MRGSTransferManager.LoadListener {
    public final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

    public static Recorder listen(String action) {
        Recorder recorder = new Recorder();
        ((MRGServiceImpl) MRGService.getInstance()).addActionListener(action, recorder);
        return recorder;
    }

    @Override
    public void onLoaded(String response, MRGSMap params) {
        loaded.add(response);
    }

    @Override
    public void onLoadFailed(MRGSMap request, String error, MRGSMap params) {
        failed.add(error);
    }

    public static MRGSMap request(String action) {
        return new MRGSMap("GET", new MRGSMap("action", action));
    }

    /** The parameters of each request the stand-in received whose key holds the value. */
    public static List<Map<String, String>> received(BackendServer server, String key, String value) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> params : server.received()) {
            String got = params.get(key);
            if (got != null && got.contains(value)) {
                result.add(params);
            }
        }
        return result;
    }

    /** How many SDK log lines of the given level contain the text. */
    public static int logged(int level, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRGService")) {
            if (item.type == level && item.msg != null && item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
