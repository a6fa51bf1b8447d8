/*
 * Runs MusicService under Robolectric, drives its session through a MediaControllerCompat, and
 * checks the playback state, the foreground notification and its buttons. Each test starts an item
 * of a playlist through playFromMediaId. It then idles the paused main looper so that posted
 * callbacks and notification rebuilds have run before it asserts. Buttons are pressed by sending
 * their pending intents. The expected behaviour per section follows the app's settings.json: news
 * shows no player, radio resets on stop, and podcasts and webradio stop.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.tuttobarche.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    private ShadowNotificationManager mNotifications;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The shadow keeps posted notifications, so tests can read them back by id.
        mNotifications = shadowOf(manager);
        // Left from before: the start clears it.
        manager.notify(7, new Notification.Builder(context, "old").setSmallIcon(1).build());
        // Only onCreate runs here; the service is started later by its own play.
        mService = Robolectric.buildService(MusicService.class).create().get();
        // Built on the service's token; its calls reach the session callback through
        // ShadowMediaSessionService.
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private static MediaMetadataCompat item(String id, String section, String unformattedId) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Subtitle " + id)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "list-" + section)
                .putString("__UNFORMATTED_ID__", unformattedId)
                .build();
    }

    private void play(String mediaId, MediaMetadataCompat... playlist) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(playlist)));
        mController.getTransportControls().playFromMediaId(mediaId, extras);
        idle();
    }

    private void idle() {
        // Robolectric keeps the main looper paused, so controller callbacks and notification
        // updates wait until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown() {
        // Null once the notification has been cancelled.
        return mNotifications.getNotification(103);
    }

    private void press(int button) throws Exception {
        // Indices follow the buttons present: with Previous shown, 0 is Previous, 1 is Play or
        // Pause and 2 is Next; on the first item, 0 is Play or Pause.
        shown().actions[button].actionIntent.send();
        idle();
    }

    private String labels() {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : shown().actions) {
            labels.append(action.title).append(' ');
        }
        return labels.toString().trim();
    }

    private String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    @Test
    public void startPublishesTokenAndClearsOldNotifications() {
        assertNotNull(mService.getSessionToken());
        // The notification posted under 7 in setUp is gone once onCreate has run.
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void playShowsForegroundNotificationOfItem() {
        // b is the middle of three items, so both skip buttons show.
        play("b", item("a", "podcasts", "1"), item("b", "podcasts", "2"), item("c", "podcasts", "3"));

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals("Title b", title());
        assertEquals("Subtitle b", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Previous Pause Next", labels());
        // The compact view's first button is Pause, at index 1 because Previous comes first.
        assertEquals(1, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0]);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The link carries the media id b and the unformatted id 2.
        assertEquals("tuttobarche://#!section=b&item=2", open.getDataString());
        // A blocked channel would hide the notification.
        NotificationManager manager = mService.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("media_channel").getImportance());
    }

    @Test
    public void firstItemHasNoPreviousAndCompactsPlayPause() {
        play("a", item("a", "podcasts", "1"), item("b", "podcasts", "2"));

        assertEquals("Pause Next", labels());
        assertEquals(0, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0]);
    }

    @Test
    public void disabledSectionGetsNoNotification() {
        play("n", item("n", "news", "1"));

        // The session still plays, though no notification is posted and no foreground state is
        // set.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void buttonsDriveSessionAndNotificationFollows() throws Exception {
        play("b", item("a", "podcasts", "1"), item("b", "podcasts", "2"), item("c", "podcasts", "3"));

        // Button 1 is Pause, then Play, which resumes b from the kept playlist.
        press(1);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals("Previous Play Next", labels());
        // Paused: the notification is no longer ongoing and shows no chronometer; playing restores
        // both.
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Title b", title());
        assertEquals("Previous Pause Next", labels());
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Next moves to c, the last item, so the Next button drops.
        press(2);
        assertEquals("Title c", title());
        assertEquals("Previous Pause", labels());
        press(0);
        assertEquals("Title b", title());
    }

    @Test
    public void liveStopResetsWithoutBufferElseStops() throws Exception {
        play("r", item("r", "radio", "1"));
        // A radio item shows a stop icon as its first button and no chronometer, even while
        // playing.
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Stop on radio sends the reset action: paused at position 0, with only Play left.
        press(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(0, mController.getPlaybackState().getPosition());
        assertEquals("Play", labels());

        play("w", item("w", "webradio", "2"));
        press(0);
        // Here stop ends playback: the notification is cancelled and the service leaves the
        // foreground.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertNull(shown());
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void stopLeavesForegroundAndUnregistersButtons() throws Exception {
        play("a", item("a", "podcasts", "1"));
        Notification before = shown();
        mController.getTransportControls().stop();
        idle();

        assertNull(shown());
        assertTrue(shadowOf(mService).isForegroundStopped());
        // The old notification's first button no longer changes the session: the state stays
        // stopped.
        before.actions[0].actionIntent.send();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void fetchedAlbumArtIsLargeIcon() throws Exception {
        File art = File.createTempFile("art", ".png");
        art.deleteOnExit();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", art);
        String url = art.toURI().toString();
        play("a", new MediaMetadataCompat.Builder(item("a", "podcasts", "1"))
                .putString("__LARGE_THUMBNAIL__", url).build(), item("b", "podcasts", "2"));
        // The fetch has not finished yet, so the icon is a 24-wide bitmap rather than the 20-wide
        // art.
        assertEquals(24, shown().getLargeIcon().getBitmap().getWidth());

        // The fetch runs on a real thread; this waits up to 100 × 20 ms, idling so that its posted
        // result can run.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertEquals(20, shown().getLargeIcon().getBitmap().getWidth());
        press(1);
        // On the first item, button 1 is Next, so b is shown; b has no art, and the 20-wide icon
        // is gone.
        assertEquals(48, shown().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void itemWithoutUnformattedIdOpensEmptyLink() {
        play("a", item("a", "podcasts", null));

        // With a null unformatted id, the content intent has empty data.
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }
}
