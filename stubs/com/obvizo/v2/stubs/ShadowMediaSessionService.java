/*
 * Keeps every session as an in-process SessionRecord, where Android keeps it in the system
 * process. Its controller forwards only play from media id, pause, stop, next, previous and custom
 * actions to the session callback. Other transport commands, such as seekTo, do nothing here,
 * where Android passes them on.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (tests only) for Android's media session system service, which Robolectric leaves
 * out. Each session that MediaSessionManager creates is a record that keeps its metadata and
 * playback state, tells the registered controller callbacks of changes and of its end, and hands
 * each transport call of its controllers to the session's callback.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        return new SessionRecord(cbStub);
    }

    /**
     * ISession methods not overridden here, such as setActive or setQueue, do nothing, unlike on a
     * device.
     */
    private static class SessionRecord extends ISession.Default {
        private final IBinder mBinder = new Binder();
        private final ISessionCallback mCallback;
        private final Controller mController = new Controller();
        private final List<ISessionControllerCallback> mControllerCallbacks = new ArrayList<>();
        private MediaMetadata mMetadata;
        private PlaybackState mPlaybackState;

        SessionRecord(ISessionCallback callback) {
            mCallback = callback;
        }

        @Override
        public ISessionController getController() {
            return mController;
        }

        @Override
        public void setMetadata(MediaMetadata metadata, long duration, String description)
                throws RemoteException {
            mMetadata = metadata;
            for (ISessionControllerCallback cb : mControllerCallbacks) {
                cb.onMetadataChanged(metadata);
            }
        }

        @Override
        public void setPlaybackState(PlaybackState state) throws RemoteException {
            mPlaybackState = state;
            for (ISessionControllerCallback cb : mControllerCallbacks) {
                cb.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void destroySession() throws RemoteException {
            for (ISessionControllerCallback cb : mControllerCallbacks) {
                cb.onSessionDestroyed();
            }
            mControllerCallbacks.clear();
        }

        @Override
        public IBinder asBinder() {
            return mBinder;
        }

        private class Controller extends ISessionController.Default {
            private final IBinder mBinder = new Binder();

            @Override
            public IBinder asBinder() {
                return mBinder;
            }

            @Override
            public void registerCallback(String pkg, ISessionControllerCallback cb) {
                mControllerCallbacks.add(cb);
            }

            @Override
            public void unregisterCallback(ISessionControllerCallback cb) {
                mControllerCallbacks.remove(cb);
            }

            @Override
            public MediaMetadata getMetadata() {
                return mMetadata;
            }

            @Override
            public PlaybackState getPlaybackState() {
                return mPlaybackState;
            }

            @Override
            public void playFromMediaId(String pkg, String mediaId, Bundle extras)
                    throws RemoteException {
                mCallback.onPlayFromMediaId(pkg, Process.myPid(), Process.myUid(), mediaId, extras);
            }

            @Override
            public void pause(String pkg) throws RemoteException {
                mCallback.onPause(pkg, Process.myPid(), Process.myUid());
            }

            @Override
            public void stop(String pkg) throws RemoteException {
                mCallback.onStop(pkg, Process.myPid(), Process.myUid());
            }

            @Override
            public void next(String pkg) throws RemoteException {
                mCallback.onNext(pkg, Process.myPid(), Process.myUid());
            }

            @Override
            public void previous(String pkg) throws RemoteException {
                mCallback.onPrevious(pkg, Process.myPid(), Process.myUid());
            }

            @Override
            public void sendCustomAction(String pkg, String action, Bundle args)
                    throws RemoteException {
                mCallback.onCustomAction(pkg, Process.myPid(), Process.myUid(), action, args);
            }
        }
    }
}
