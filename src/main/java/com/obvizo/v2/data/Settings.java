/*
 * Loads settings.json from the assets on the first lookup and keeps its gbsettings.sections object
 * in a static field. Each getter then answers from the named section, giving false or null when
 * that section is absent.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the app's settings, shipped as assets/settings.json and read once.
 */
public class Settings {
    private static JSONObject sSections;

    // Gives the section's settings, or null for a section that isn't there.
    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The \\A delimiter makes next() return the whole stream as one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // A failure leaves sSections null, so the next lookup reads the file again.
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // valueOf needs the exact name AUDIO or LIVE; a missing or other type throws
        // IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }
}
