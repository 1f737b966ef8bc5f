/*
 * Holds two tests of the ad screens. The first caches a video campaign's end image ahead of time
 * and loads the campaign. It shows the ad and hands the VideoView a shadow MediaPlayer, then
 * checks mute toggling through AudioManager, a close button that ignores taps before skip time,
 * the timer-sent show event and the close. The second gives each of three dialog fragments an
 * unreadable campaign argument. Each one must dismiss itself and send a local broadcast whose
 * uncompleted flag is true.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.R;
import games.my.mrgs.testing.SdkHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoAdShowTest {

    /** The resource a VectorDrawableCompat icon was made from. */
    private static int iconOf(ImageButton button) {
        // The compat drawable keeps the platform drawable in its private mDelegateDrawable field.
        // The shadow of that drawable reports the resource id it was inflated from, so icons are
        // compared by resource id.
        Drawable platform = ReflectionHelpers.getField(button.getDrawable(), "mDelegateDrawable");
        return shadowOf(platform).getCreatedFromResId();
    }

    @Test
    public void videoAdPlaysMutesAndClosesAfterSkipTime() throws Exception {
        final SdkHost host = new SdkHost().start();
        final Activity activity = SdkHost.startActivity().get();
        final ShowTestSupport support = new ShowTestSupport();
        final MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        // The end image is cached from an earlier load; the video after it is still fetched.
        final File image = new File(CampaignPaths.getCacheRoot(RuntimeEnvironment.getApplication()), "1002/image.png");
        // The campaign directory has to exist before the copy, and Files.copy throws if image.png
        // is already there.
        Files.createDirectories(image.getParentFile().toPath());
        Files.copy(Paths.get("stubs/data/files/image.png"), image.toPath());
        support.load(advert);
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A known non-zero volume lets the second mute tap be checked for restoring exactly this
        // value.
        final int volume = 7;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        advert.showContent("payload");
        VideoAdDialog dialog = ShowTestSupport.awaitFragment(activity, "VideoAdsController");
        final View root = dialog.getView();
        VideoView video = root.findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        // The player is given the cached video under the campaign's directory 1002, not a remote
        // URL.
        assertEquals(new File(CampaignPaths.getCacheRoot(RuntimeEnvironment.getApplication()), "1002/video.mp4").getAbsolutePath(), path);
        assertTrue(new File(path).isFile());

        // The platform player for that file, as VideoView would hand it over.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the VideoView's prepared listener directly with this player, and idle then runs
        // whatever the listener posted to the main looper.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        ImageButton mute = root.findViewById(R.id.mute_button);
        assertEquals(View.VISIBLE, mute.getVisibility());
        assertEquals(R.drawable.ic_banner_sound_on, iconOf(mute));
        // Muting sets the music stream to 0 and swaps the icon. The next tap restores the volume
        // of 7 and swaps the icon back.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_banner_sound_off, iconOf(mute));
        mute.performClick();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_banner_sound_on, iconOf(mute));

        // Before the skip time the close button does nothing.
        View close = root.findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The looper is idled after the tap so any posted close would already have run before the
        // checks.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded());
        assertFalse(support.events.contains("finished false"));

        // skip_time 10 s; the show event goes at send_time (half of it) with the watched time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.awaitRequest("action=iuas_show_campaign");
        Map<String, String> show = ShowTestSupport.lastAction(host, "iuas_show_campaign");
        assertEquals("1002", show.get("campaign_id"));
        assertEquals("payload", show.get("payload"));
        // Marks the show event as sent by the timer.
        assertEquals("1", show.get("sent_by_timer"));
        double watched = Double.parseDouble(show.get("watched_till"));
        assertTrue("watched_till " + watched, watched >= 4.0 && watched <= 6.0);

        close.performClick();
        support.awaitEvent("finished false");
        assertFalse(dialog.isAdded());
        // Closing after the timer has sent the show event adds no second show request.
        assertEquals(1, host.countRequests("action=iuas_show_campaign"));
    }

    @Test
    public void unreadableCampaignClosesEachAdScreenAsUncompleted() {
        final Activity activity = SdkHost.startActivity().get();
        final List<Intent> finished = new ArrayList<>();
        // Every callback broadcast on this action is collected in order, so each screen's result
        // can be taken from the front.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("games.my.mrgs.advertising.callback"));

        // Each screen gets the same unreadable argument and the same tag in turn: VideoAdDialog,
        // StaticAdsFragment, then PlayableAdsFragment.
        for (DialogFragment screen : new DialogFragment[] {new VideoAdDialog(), new StaticAdsFragment(), new PlayableAdsFragment()}) {
            Bundle arguments = new Bundle();
            arguments.putString("campaign", "not a campaign");
            screen.setArguments(arguments);
            screen.show(activity.getFragmentManager(), "unreadable");
            // Idling runs the show transaction and the screen's reaction to the bad argument
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isAdded());
            // remove(0) takes the oldest broadcast, pairing one broadcast with each screen, and
            // throws if the screen sent none.
            assertTrue(finished.remove(0).getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false));
        }
    }
}
