package com.valdetix.util.preferences;

import com.valdetix.model3.db.ModelVersion;

import java.util.prefs.Preferences;

/**
 * Reads and writes the application's settings in the user's preferences.
 */
public class RegistryPreferencesHelper {

    /**
     * node() takes this as a path and creates "com" and then "valdetix" under the user root when
     * they do not exist.
     */
    private static final String APPLICATION_NODE = "com/valdetix";
    private static final String HELP_PATH = "help_path";
    private static final String LOOK_AND_FEEL = "look_and_feel";
    private static final String GUI_RESIZE = "gui_resize";

    private RegistryPreferencesHelper() {
    }

    /**
     * @return the application's preferences node
     */
    public static Preferences getPreferences() {
        return Preferences.userRoot().node(APPLICATION_NODE);
    }

    /**
     * @param version the model version
     * @return the node of that version, whose children are the saved connections
     */
    public static Preferences getPreferences(ModelVersion version) {
        // Renaming a ModelVersion constant points to a different node, so connections saved under
        // the old name are no longer found.
        return getPreferences().node(version.name());
    }

    /**
     * @return the stored help path, or null when none is stored
     */
    public static String getHelpPathPreference() {
        return getPreferences().get(HELP_PATH, null);
    }

    /**
     * @param path the help path to store
     */
    public static void putHelpPathPreference(String path) {
        getPreferences().put(HELP_PATH, path);
    }

    /**
     * @param fallback the value when no look and feel is stored
     * @return the stored look and feel
     */
    public static String getLookAndFeel(String fallback) {
        return getPreferences().get(LOOK_AND_FEEL, fallback);
    }

    /**
     * @param lookAndFeel the look and feel to store
     */
    public static void putLookAndFeel(String lookAndFeel) {
        getPreferences().put(LOOK_AND_FEEL, lookAndFeel);
    }

    /**
     * @param fallback the value when nothing is stored
     * @return whether the GUI fonts may be resized
     */
    public static boolean getGuiResizePreference(boolean fallback) {
        // Preferences.getBoolean returns the fallback both when nothing is stored and when the
        // stored text is not "true" or "false".
        return getPreferences().getBoolean(GUI_RESIZE, fallback);
    }
}
