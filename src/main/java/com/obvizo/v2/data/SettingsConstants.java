/*
 * Names of ModuleType must match a section's type text exactly.
 */
package com.obvizo.v2.data;

public class SettingsConstants {
    // The kinds of section in the app's settings.
    public enum ModuleType {
        AUDIO,
        LIVE
    }
}
