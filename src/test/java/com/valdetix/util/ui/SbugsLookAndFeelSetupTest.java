/*
 * Walks the stored look-and-feel choice through each state in one test: empty preferences read as
 * flat light, setLAF stores a choice that getLAF returns, the stored LAF_DEFAULT value reads as
 * FLAT_LIGHT, and setupLookAndFeel installs the choice in UIManager. The test depends on call
 * order, since each step reads the preference the step before it wrote.
 */
package com.valdetix.util.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.valdetix.TestSupport;
import com.valdetix.util.preferences.RegistryPreferencesHelper;
import com.valdetix.util.ui.SbugsLookAndFeelSetup.LAF;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class SbugsLookAndFeelSetupTest {

    @Test
    void theStoredLookAndFeelIsReadBackAndInstalled() throws Exception {
        // Clears the preferences so that a choice stored by another test does not change the
        // starting state.
        TestSupport.clearPreferences();
        assertEquals(LAF.FLAT_LIGHT, SbugsLookAndFeelSetup.getLAF());
        assertFalse(SbugsLookAndFeelSetup.isNativeLAF());
        assertTrue(SbugsLookAndFeelSetup.isDefaultLAF());

        SbugsLookAndFeelSetup.setLAF(LAF.FLAT_DARK);
        assertEquals(LAF.FLAT_DARK, SbugsLookAndFeelSetup.getLAF());
        assertFalse(SbugsLookAndFeelSetup.isNativeLAF());
        assertFalse(SbugsLookAndFeelSetup.isDefaultLAF());
        SbugsLookAndFeelSetup.setupLookAndFeel();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf);

        // Writes the raw preference value directly instead of going through setLAF.
        RegistryPreferencesHelper.putLookAndFeel(SbugsLookAndFeelSetup.LAF_DEFAULT);
        assertEquals(LAF.FLAT_LIGHT, SbugsLookAndFeelSetup.getLAF());
        SbugsLookAndFeelSetup.setupLookAndFeel();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatLightLaf);

        SbugsLookAndFeelSetup.setLAF(LAF.NATIVE);
        assertTrue(SbugsLookAndFeelSetup.isNativeLAF());
        SbugsLookAndFeelSetup.setupLookAndFeel();
        // The native look differs by platform, so the test checks the shared label and text area
        // font that native setup leaves instead of checking a look-and-feel class.
        assertEquals(UIManager.get("Label.font"), UIManager.get("TextArea.font"));
    }
}
