package com.valdetix.model3;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

/**
 * The settings that apply to the whole program.
 */
public class SystemPreferences {

    private static final String USE_SAMPLE_TOPS = "use_sample_tops";
    private static final SystemPreferences INSTANCE = new SystemPreferences();

    private SystemPreferences() {
    }

    /**
     * @return the settings
     */
    public static SystemPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether sample depths are read from the top of the samples rather than the base
     */
    public boolean useSampleTops() {
        // The setting is read on every call, so a stored change applies at once. It is false when
        // nothing is stored.
        return RegistryPreferencesHelper.getPreferences().getBoolean(USE_SAMPLE_TOPS, false);
    }
}
