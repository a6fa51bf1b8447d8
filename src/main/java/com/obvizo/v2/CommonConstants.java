/*
 * Holds one app-wide value: the scheme every deep link begins with.
 */
package com.obvizo.v2;

public class CommonConstants {
    // The app's own link scheme, which the deep links that open its screens start with.
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "tuttobarche://";
}
