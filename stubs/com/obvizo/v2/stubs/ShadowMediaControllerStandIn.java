package com.obvizo.v2.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Stand-in (tests only): an empty shadow of MediaController, so that Robolectric's canned one
 * steps aside and the real controller runs over ShadowMediaSessionService's session records.
 */
@Implements(MediaController.class)
public class ShadowMediaControllerStandIn {
}
