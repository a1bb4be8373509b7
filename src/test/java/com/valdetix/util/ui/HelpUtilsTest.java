/*
 * Checks that HelpUtils opens help, blog and admin pages in the desktop browser, lets the user
 * pick a local help folder and stores and reads back the chosen help location. Opened URLs are
 * seen through a log that a test browser appends to. Each test clears the preferences and deletes
 * that log first, so a URL from an earlier test cannot satisfy a later wait. Calls that raise a
 * chooser or message dialog run through async while TestSupport answers the dialog.
 */
package com.valdetix.util.ui;

import static com.valdetix.TestSupport.answer;
import static com.valdetix.TestSupport.async;
import static com.valdetix.TestSupport.await;
import static com.valdetix.TestSupport.choose;
import static com.valdetix.TestSupport.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpUtilsTest {

    /** Where the test browser of src/test/xdg writes each URL the desktop hands it. */
    private static final Path BROWSED = Path.of(System.getenv("BROWSED_LOG"));

    @BeforeEach
    void clear() throws Exception {
        TestSupport.clearPreferences();
        Files.deleteIfExists(BROWSED);
    }

    private static void awaitBrowsed(String url) {
        await(url, () -> {
            try {
                // contains, not equals, because the log can hold several URLs. A read error, for
                // example on a half-written file, counts as not yet and polling goes on.
                return Files.exists(BROWSED) && Files.readString(BROWSED).contains(url);
            } catch (Exception ex) {
                return false;
            }
        });
    }

    @Test
    void linksOpenInTheDesktopBrowser() {
        HelpUtils.setHelpLocation(HelpUtils.HelpLocation.WEB);
        HelpUtils.openHelp("howtologin.html");
        // Only the tail of the help URL is checked, so the test does not depend on the web base
        // the WEB location supplies.
        awaitBrowsed("/v3.0/help/howtologin.html");
        HelpUtils.openBlog("welcome");
        awaitBrowsed("http://www.vendor.example/blog/index.php/welcome");
        HelpUtils.openAdminSupport("licences");
        awaitBrowsed("https://www.vendor.example/site/admin/licences");
    }

    @Test
    void aLocalHelpFolderIsChosenStoredAndChecked(@TempDir Path dir) throws Exception {
        // With LOCAL set, initHelp asks for a folder and blocks until it is answered, so it runs
        // in the background and choose supplies dir.
        var location = async(() -> {
            HelpUtils.setHelpLocation(HelpUtils.HelpLocation.LOCAL);
            return HelpUtils.initHelp();
        });
        choose(dir.toFile());
        assertEquals(HelpUtils.HelpLocation.LOCAL, result(location));
        assertEquals("file:///" + dir + File.separator, RegistryPreferencesHelper.getHelpPathPreference());

        Files.writeString(dir.resolve("index.html"), "<html></html>");
        HelpUtils.openHelp("index.html");
        awaitBrowsed(dir + "/index.html");
        // A missing page raises a message dialog, so the call runs in the background while answer
        // confirms it with OK and returns its text.
        var missing = async(() -> {
            HelpUtils.openHelp("missing.html");
            return null;
        });
        assertEquals("Help page '" + dir + File.separator + "missing.html' does not exist.", answer(JOptionPane.OK_OPTION));
        // Waits for the openHelp call to return once its dialog has been dismissed.
        result(missing);

        // Deleting the folder leaves the stored local path pointing nowhere, so initHelp falls
        // back to WEB and clears the stored path.
        Files.delete(dir.resolve("index.html"));
        Files.delete(dir);
        assertEquals(HelpUtils.HelpLocation.WEB, HelpUtils.initHelp());
        assertNull(RegistryPreferencesHelper.getHelpPathPreference());
    }

    @Test
    void storedLocationsAreReadBack() {
        HelpUtils.setHelpLocation(HelpUtils.HelpLocation.FF);
        // The FF location stores a jar URL, unlike WEB, which stores no path.
        assertTrue(RegistryPreferencesHelper.getHelpPathPreference().startsWith("jar:file:///"));
        assertEquals(HelpUtils.HelpLocation.FF, HelpUtils.initHelp());
        HelpUtils.setHelpLocation(HelpUtils.HelpLocation.WEB);
        assertNull(RegistryPreferencesHelper.getHelpPathPreference());
        assertEquals(HelpUtils.HelpLocation.WEB, HelpUtils.initHelp());
    }
}
