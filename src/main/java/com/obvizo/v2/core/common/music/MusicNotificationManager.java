/*
 * Builds the media-playback notification for MusicService and turns taps on its buttons back into
 * transport commands on the service's media session. A MediaControllerCompat, made from the
 * service's session token, feeds playback state and metadata to a callback that rebuilds the
 * notification under id 103. startNotification registers that callback and this object as a
 * broadcast receiver, and stopNotification undoes both. createNotification derives the section,
 * playlist and live-stream fields from the metadata, and both the button layout and onReceive read
 * those fields later.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.tuttobarche.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    private NotificationManagerCompat mNotificationManager;
    private MusicService mMusicService;
    private MediaControllerCompat.TransportControls mTransportControls;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Set by startNotification once a notification is built, cleared by stopNotification, and
     * written directly by setStarted. It decides whether updateSessionToken re-registers the
     * callback and whether setNotificationPlaybackState fills in timing.
     */
    private boolean mNotificationDisplayed;
    private final int mNotificationColor;

    /**
     * All five button intents share request code 100 but carry different actions, so the system
     * keeps them as separate PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier copies when
     * a new manager is built.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Keeps mPlaybackState and mMetadata current and reposts the notification under the same id
     * 103 used for the foreground service, so the visible notification is replaced in place.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                // Stopped or idle sessions leave the foreground with false, which keeps the last
                // notification on screen instead of rebuilding it.
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(103, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // The destroyed session's token is stale, so the token is fetched again. If that
                // fails, the RemoteException is dropped and the old controller stays in place.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    public MusicNotificationManager(MusicService musicService) throws RemoteException {
        mMusicService = musicService;
        // This must run before anything touches mController or mTransportControls. At this point
        // mNotificationDisplayed is still false, so no callback is registered yet.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tuttobarche.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tuttobarche.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tuttobarche.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tuttobarche.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tuttobarche.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears notifications this app left behind, such as one from an earlier service instance.
        mNotificationManager.cancelAll();
    }

    /**
     * A per-section setting can disable the player notification entirely. State and metadata are
     * read from the controller directly, because the callback may not be registered yet.
     */
    public void startNotification(String sectionId, String playlistId) {
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // By now createNotification has refreshed mPlaylistId from the current metadata. The
        // callback and receiver are therefore registered only on the first display, or when the
        // argument differs from the playing item's playlist.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.tuttobarche.next");
                // mIsLiveStream was just set by createNotification. Live streams listen for stop
                // and others for pause, matching the button that addPlayPauseAction shows.
                filter.addAction(mIsLiveStream ? "com.obvizo.tuttobarche.stop" : "com.obvizo.tuttobarche.pause");
                filter.addAction("com.obvizo.tuttobarche.play");
                filter.addAction("com.obvizo.tuttobarche.prev");

                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }

    /**
     * Importance is low so the media notification makes no sound. createNotification calls this on
     * every rebuild; creating a channel with an existing id does not reset settings the user has
     * changed.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel chan = new NotificationChannel(channelId, channelName, importance);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) GBApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Runs only while displayed, so a repeated call does nothing. Passing true to
     * stopForegroundForMusicService removes the notification along with the foreground state.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(103);
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered. That can happen if setStarted raised the flag without
                // startNotification registering it.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag. It registers and unregisters nothing, so it shifts what
     * stopNotification and setNotificationPlaybackState will do.
     */
    public void setStarted(boolean value) {
        mNotificationDisplayed = value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.tuttobarche.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.tuttobarche.play":
                // Play restarts the item from the last metadata's media id rather than calling a
                // plain play.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.tuttobarche.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.tuttobarche.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.obvizo.tuttobarche.stop":
                // mSectionId comes from the last createNotification call. The section setting
                // picks the custom ACTION_RESET over a plain stop for live streams.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    /**
     * Returns early when both the old and the fresh token are null, or when the fresh token equals
     * the old one. For example, old null and fresh T rebuilds the controller, while old T and
     * fresh T returns. If the fresh token is null, mSessionToken becomes null but the previous
     * controller objects are kept.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken != null || freshToken == null) &&
                (mSessionToken == null || mSessionToken.equals(freshToken))) {
            return;
        }
        if (mController != null) {
            mController.unregisterCallback(mCb);
        }
        mSessionToken = freshToken;
        if (mSessionToken != null) {
            mController = new MediaControllerCompat(mMusicService, mSessionToken);
            mTransportControls = mController.getTransportControls();
            if (mNotificationDisplayed) {
                mController.registerCallback(mCb);
            }
        }
    }

    /**
     * Tapping the notification opens the splash screen as single-top, carrying the deep link as
     * its data URI.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100,
                openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns an empty string when either id is missing. Otherwise, for example, media id "42" and
     * unformatted id "abc" give the scheme followed by "#!section=42&item=abc"; the media id fills
     * the section parameter.
     */
    private String createInternalLink(MediaDescriptionCompat pDescription) {
        String mediaId = pDescription.getMediaId();
        String mediaUnformattedId = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(mediaUnformattedId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId, mediaUnformattedId);
    }

    /**
     * Returns null until both metadata and playback state are known. Callers skip posting in that
     * case.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        // Use large icon if available
        Bitmap largeThumbnail = null;
        // The lookup order is the cached big image for the URL, then the audiotrack drawable if
        // the URL is not cached, then the app icon when no URL is given.
        String largeThumbnailUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (largeThumbnailUrl != null && !largeThumbnailUrl.isEmpty()) {
            largeThumbnail = AlbumArtCache.getInstance().getBigImage(largeThumbnailUrl);
            if (largeThumbnail == null) {
                largeThumbnail = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            largeThumbnail = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // If skip to previous action is enabled
        int numActions = 0;
        // numActions counts only the previous button. With previous enabled, the actions are
        // [previous, play/pause, next] and the compact index is 1; without it, play/pause is at
        // index 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }

        // Play or pause button
        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        MediaStyle style = new MediaStyle();
        // Compact view shows the play/pause button, whose index depends on the previous button
        style.setShowActionsInCompactView(numActions);
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast with a KEYCODE_MEDIA_STOP key-down
        // event to this package.
        style.setCancelButtonIntent(createActionIntent());

        builder.setStyle(style);
        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createContentIntent(description));
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(largeThumbnail);

        // Use chronometer for non-stream types
        if (!mIsLiveStream) {
            builder.setUsesChronometer(true);
        }

        // This must run after the chronometer is switched on above, so it can turn the chronometer
        // off again for non-playing states.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * Only STATE_PLAYING shows a pause button, or a stop button for live streams. Every other
     * state, including paused and buffering, shows play.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);

            icon = R.drawable.ic_pause_white_24dp;
            intent = mPauseIntent;
            if (mIsLiveStream) {
                icon = R.drawable.ic_stop_white_24dp;
                intent = mStopIntent;
            }
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // During the first startNotification call the flag is still false, so this path runs just
        // before startForegroundForMusicService, and timing and ongoing stay at the builder
        // defaults.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Subtracting the position makes the chronometer show elapsed playback. For example, a
            // position of 30000 ms sets the start time 30 s in the past, so it reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);

            // Use chronometer for non-stream types
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }
        // The notification is ongoing only while playing, so the user can swipe it away once
        // playback pauses.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

}
