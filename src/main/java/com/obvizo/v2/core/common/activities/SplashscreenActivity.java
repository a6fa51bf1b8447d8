package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's first screen, which the music notification opens with its deep link.
 */
public class SplashscreenActivity extends Activity {
}
