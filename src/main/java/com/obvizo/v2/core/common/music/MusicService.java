/*
 * Plays a pretend playlist through a media session. Control comes in through MediaSessionCallback,
 * which picks an index and calls play. play recomputes the allowed actions, publishes the item's
 * metadata and a PLAYING state, starts the service and the notification, and fetches missing art.
 * mPlaylist, mCurrentIndex, mActions and mPlayStartTime are the state that play, setState and the
 * callbacks share. Browsing offers one root with no children.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's music service: owns the media session and the MusicNotificationManager. It makes no
 * sound: its session callback stands in for an audio player by setting the playback state and
 * metadata that a player would report.
 */
public class MusicService extends MediaBrowserServiceCompat {
    // Extra of playFromMediaId: the playlist, an ArrayList of MediaMetadataCompat.
    public static final String EXTRA_PLAYLIST = "__PLAYLIST__";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    /**
     * Replaced whole by each playFromMediaId that carries a playlist. It starts empty, so a play
     * without one finds no item and does nothing.
     */
    private ArrayList<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mCurrentIndex;
    /**
     * Set by play and reused by every later setState, so paused, stopped and reset states keep the
     * last item's buttons.
     */
    private long mActions;
    /**
     * Elapsed real time of the last play; pausing at 13,500 ms after a play at 10,000 ms reports
     * position 3,500.
     */
    private long mPlayStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        setSessionToken(mSession.getSessionToken());
        // A failure ends onCreate rather than leaving the manager null, which play, onStop and
        // onDestroy dereference.
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create the notification manager", e);
        }
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and onLoadChildren answers any parent with an empty
        // list.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void setState(int state, long position) {
        // The builder stamps the state with the current elapsed time, so controllers can advance
        // the position from here while playing.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(mActions)
                .setState(state, position, 1f)
                .build());
    }

    private void play(int index) {
        mCurrentIndex = index;
        // The index must lie within the playlist or get throws; callers check the bounds or take
        // it from a match.
        MediaMetadataCompat item = mPlaylist.get(index);
        mActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // With three items, index 0 gets Next only, index 1 gets both skips and index 2 gets
        // Previous only; a single item gets neither.
        if (index > 0) {
            mActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (index < mPlaylist.size() - 1) {
            mActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setActive(true);
        mSession.setMetadata(item);
        mPlayStartTime = SystemClock.elapsedRealtime();
        // Position 0: every play, including the one that follows a pause, starts the item over.
        setState(PlaybackStateCompat.STATE_PLAYING, 0);

        // A foreground service must be a started one; it stops itself on stop.
        startService(new Intent(this, MusicService.class));
        mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                item.getString("__PLAYLIST_ID__"));

        // Art not fetched yet: setting the metadata again once it comes rebuilds the notification.
        String artUrl = item.getString("__LARGE_THUMBNAIL__");
        // No fetch for an item without an art URL or with its art already cached.
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Republishes the item that is current when the art arrives, which after a skip is not
            // the one that asked for it.
            AlbumArtCache.getInstance().fetch(artUrl,
                    (url, bitmap) -> mSession.setMetadata(mPlaylist.get(mCurrentIndex)));
        }
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Extras without a playlist (the notification's play button) play from the kept one.
            ArrayList<MediaMetadataCompat> playlist =
                    extras == null ? null : extras.getParcelableArrayList(EXTRA_PLAYLIST);
            if (playlist != null) {
                mPlaylist = playlist;
            }
            // Matched by media id: the first equal id wins, and an id not in the playlist changes
            // nothing.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            setState(PlaybackStateCompat.STATE_PAUSED, SystemClock.elapsedRealtime() - mPlayStartTime);
        }

        @Override
        public void onSkipToNext() {
            // On the last item Next does nothing; onSkipToPrevious likewise stops at index 0.
            if (mCurrentIndex < mPlaylist.size() - 1) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onStop() {
            // The session stays and is released only in onDestroy.
            setState(PlaybackStateCompat.STATE_STOPPED, 0);
            mMusicNotificationManager.stopNotification();
            stopSelf();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stream without buffer: paused at the start, so that play starts it again.
            if ("ACTION_RESET".equals(action)) {
                // Any other custom action is ignored.
                setState(PlaybackStateCompat.STATE_PAUSED, 0);
            }
        }
    }
}
