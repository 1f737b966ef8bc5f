/*
 * Round-trips share options through a Parcel and checks that a map-backed user gives back the map
 * it was built from. The share options are first read from a hand-written parcel, so the write
 * order there must match what the CREATOR reads. They are then written and read once more through
 * throughParcel.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import games.my.mrgs.MRGSMap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareValuesTest {

    /**
     * Writes the options, rewinds the parcel and reads a new instance, so any field that is
     * written and read in a different order shows up as a mismatch.
     */
    private static ShareOptionsImpl throughParcel(ShareOptionsImpl options) {
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        // Without the rewind, reading would start after the written data.
        parcel.setDataPosition(0);
        ShareOptionsImpl copy = ShareOptionsImpl.CREATOR.createFromParcel(parcel);
        // The copy is read before recycling, since the parcel must not be used after recycle.
        parcel.recycle();
        return copy;
    }

    @Test
    public void shareOptionsSurviveAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("title");
        parcel.writeString("subject");
        parcel.writeString("text");
        parcel.writeStringList(Arrays.asList("/a.png", "/b.png"));
        parcel.writeStringList(Arrays.asList("x@example.com"));
        parcel.setDataPosition(0);

        ShareOptionsImpl options = throughParcel(ShareOptionsImpl.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertEquals("title", options.getTitle());
        assertEquals("subject", options.getSubject());
        assertEquals("text", options.getText());
        assertEquals(Arrays.asList("/a.png", "/b.png"), options.getFiles());
        assertEquals(Arrays.asList("x@example.com"), options.getEmailRecipients());
    }

    @Test
    public void userMapSurvivesMapBackedUser() {
        MRGSMap map = new MRGSMap("userId", "u-7").addObject("loginTime", 1700000100)
                .addObject("registerTime", 1700000000);

        // Map equality compares entries, so any entry that changes or goes missing in the user
        // round trip fails.
        assertEquals(map, MapBackedUser.create(map).toMap());
    }
}
