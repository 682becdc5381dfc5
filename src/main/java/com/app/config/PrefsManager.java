/*
 * Stores the last chosen input directory and output CSV path in the per-user Java Preferences node
 * for this package, so both survive restarts; each getter returns an empty string when nothing was
 * saved.
 */
package com.app.config;

import java.util.prefs.Preferences;

public class PrefsManager {
    private static final Preferences prefs = Preferences.userNodeForPackage(PrefsManager.class);
    private static final String KEY_DIRECTORY  = "last_directory";
    private static final String KEY_OUTPUT_CSV = "output_csv_path";

    public static String getDirectory() {
        return prefs.get(KEY_DIRECTORY, "");
    }

    public static void saveDirectory(String path) {
        prefs.put(KEY_DIRECTORY, path);
    }

    public static String getOutputCsvPath() {
        return prefs.get(KEY_OUTPUT_CSV, "");
    }

    public static void saveOutputCsvPath(String path) {
        prefs.put(KEY_OUTPUT_CSV, path);
    }
}
