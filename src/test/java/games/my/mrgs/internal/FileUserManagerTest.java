/*
 * Follows one user through MRGSUsers and FileUserManager against the test server. An empty id is
 * ignored. A real id sends userLogin and ServerData requests and writes a user file that is
 * neither MRGSArchive-decodable nor plain text, which fresh FileUserManager instances read back.
 * Setting the same id again keeps the registration time. Cheater marks and JSON data are sent,
 * logout deletes the file, and arbitrary file content reads as no user. awaitReceived polls the
 * requests the server has received and returns the first match.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.testing.SdkHost;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUserManagerTest {

    /**
     * Set at the start of the test, because awaitReceived reads host.server.
     */
    private SdkHost host;

    /** Waits for the first request the stand-in received with this action and these values. */
    private Map<String, String> awaitReceived(final String action, final String... keyValues) {
        // A one-slot array carries the match out of the anonymous Callable.
        final Map<?, ?>[] found = new Map<?, ?>[1];
        SdkHost.await(action, 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The requests are scanned in the order received, and the first one that matches
                // wins.
                for (Map<String, String> params : host.server.received()) {
                    boolean match = action.equals(params.get("action"));
                    // keyValues alternates key and value. The loop stops at the first mismatch,
                    // and an empty list matches on the action alone.
                    for (int i = 0; match && i < keyValues.length; i += 2) {
                        match = keyValues[i + 1].equals(params.get(keyValues[i]));
                    }
                    if (match) {
                        found[0] = params;
                        return true;
                    }
                }
                return false;
            }
        });
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) found[0];
        return params;
    }

    @Test
    public void userIsStoredSentAndForgotten() throws Exception {
        host = new SdkHost().start();
        MRGSUsers users = MRGSUsers.getInstance();
        File file = new File(new FileUserManager().getUserFilePath());

        // An empty id sets no current user and writes no file.
        users.setUserId("");
        assertNull(users.getCurrentUserId());
        assertFalse(file.exists());

        users.setUserId("player-1");
        // The login request carries the id as user[userId] and also as a top-level userId.
        Map<String, String> login = awaitReceived("userLogin", "user[userId]", "player-1");
        assertEquals("player-1", login.get("userId"));
        awaitReceived("ServerData", "userId", "player-1");

        byte[] stored = Files.readAllBytes(file.toPath());
        // The stored bytes are not an MRGSArchive, and as ISO-8859-1, which maps each byte to one
        // char, they do not contain the id as plain text.
        assertNull(MRGSArchive.decode(stored));
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("player-1"));
        MRGSUser reread = new FileUserManager().getCurrentUser();
        assertEquals("player-1", reread.getUserId());
        // The registration time read back equals the user[registerTime] that was sent at login.
        assertEquals(Integer.parseInt(login.get("user[registerTime]")), reread.getRegistrationTime());

        FileUserManager older = new FileUserManager();
        // Writes a record with loginTime and registerTime both 1000, then sets the same id again.
        // The reread keeps registration at 1000 but has a later login time.
        older.saveUsersInfo(Optional.of(new MRGSMap("userId", "player-1")
                .addObject("loginTime", 1000).addObject("registerTime", 1000)));
        older.setUserId("player-1");
        MRGSUser same = new FileUserManager().getCurrentUser();
        assertEquals(1000, same.getRegistrationTime());
        assertTrue(same.getLoginTime() > 1000);

        users.markUserAsCheater(5, 3, "speed");
        Map<String, String> cheater = awaitReceived("userCheater");
        // want 5, have 3 and the comment arrive as params[want], params[have] and params[comment],
        // together with the current userId.
        assertEquals("5", cheater.get("params[want]"));
        assertEquals("3", cheater.get("params[have]"));
        assertEquals("speed", cheater.get("params[comment]"));
        assertEquals("player-1", cheater.get("userId"));

        // An empty JSON string sends nothing, so only the second call produces a userJsonData
        // request.
        users.sendUserJsonData("");
        users.sendUserJsonData("{\"level\":3}");
        awaitReceived("userJsonData");
        assertEquals(1, host.countRequests("action=userJsonData"));
        // Two logins in all, one from each setUserId call with "player-1".
        assertEquals(2, host.countRequests("action=userLogin"));

        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
        assertFalse(file.exists());
        assertNull(new FileUserManager().getCurrentUser());

        // Writes 48 bytes of hex text over the file. Reading that gives no user instead of
        // throwing.
        Files.write(file.toPath(), "0123456789abcdef0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        assertNull(new FileUserManager().getCurrentUser());
    }
}
