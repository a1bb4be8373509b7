package com.valdetix.util.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.util.SystemInfo;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Setup look and feel from the look and feel stored in the user preferences.
 *
 */
public class SbugsLookAndFeelSetup {

	public static final String LAF_DEFAULT = "default";

	public enum LAF {
		FLAT_LIGHT("flatlight"),
		FLAT_DARK("flatdark"),
		NATIVE("native");

		/**
		 * The value stored in the preferences. Changing one of these strings stops previously
		 * saved choices from matching.
		 */
		private final String registryString;
		LAF(String registryString) {
			this.registryString = registryString;
		}

		static LAF getDefaultLAF() {
			return LAF.FLAT_LIGHT;
		}
	}

	private static final Logger LOGGER = Logger.getLogger( SbugsLookAndFeelSetup.class.getName() );
	
	/**
	 * Apply the look and feel from the user preferences (FlatLaf light by default),
	 * apply some formatting as appropriate.
	 */
	public static void setupLookAndFeel() {

		// With nothing stored, the result is flat light. The separate value LAF_DEFAULT also
		// selects flat light.
		final String laf = RegistryPreferencesHelper.getLookAndFeel(LAF.FLAT_LIGHT.registryString);
		if (laf.equalsIgnoreCase(LAF.FLAT_LIGHT.registryString) || laf.equals(LAF_DEFAULT)) {
			FlatLightLaf.setup();
			flatLafUIManagerSetup(LAF.FLAT_LIGHT);
		} else if (laf.equalsIgnoreCase(LAF.FLAT_DARK.registryString)) {
			FlatDarkLaf.setup();
			flatLafUIManagerSetup(LAF.FLAT_DARK);
		} else {
			try {
				String look = UIManager.getSystemLookAndFeelClassName();
				if (look.contains("Windows")) {
					// Look fixed to Windows
					LOGGER.log(Level.INFO, "Setting look and feel to: {0}", look);
					UIManager.setLookAndFeel(look);
					windowsUIManagerSetup();
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
				System.out.println("Exception setting look & feel: " + e.getMessage());
				e.printStackTrace();
			}
			// os.name could contain (amongst others) Mac OS X or Mac OS
			if (System.getProperty("os.name").startsWith("Mac")) {
				macUIManagerSetup();
			} else {
				// Force JTextArea font to same as other components
				UIManager.put("TextArea.font", UIManager.get("Label.font"));
			}
		}


		// Generic component setup with specific UIManager settings
		UIManager.put("TitledBorder.titleColor", new Color(0x3366CC));
		UIManager.put("TitledBorder.font", UIManager.get("Label.font"));

		// Tooltips stay visible for 10 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(10000);
	}

	private static void flatLafUIManagerSetup(LAF laf) {

		UIManager.put( "TabbedPane.showTabSeparators", true );
		UIManager.put( "TabbedPane.tabSeparatorsFullHeight", false );

		if (laf == LAF.FLAT_LIGHT) {
			UIManager.put( "TabbedPane.selectedBackground", Color.white );
		}

		UIManager.put( "TabbedPane.tabType", "card" );
		UIManager.put( "TabbedPane.tabHeight", 26 );

		UIManager.put( "TitlePane.menuBarEmbedded", false );
		UIManager.put( "TitlePane.unifiedBackground", false );

		UIManager.put( "Table.showHorizontalLines", true );
		UIManager.put( "Table.showVerticalLines", true );
		UIManager.put( "Table.intercellSpacing", new Dimension( 1, 1 ) );
		// Selected table rows keep the same colours when the table loses focus.
		UIManager.put( "Table.selectionInactiveForeground", UIManager.get( "Table.selectionForeground" ) );
		UIManager.put( "Table.selectionInactiveBackground", UIManager.get( "Table.selectionBackground" ) );

		// Disable smooth scrolling on MacOS
		if (SystemInfo.isMacOS) {
			LOGGER.log( Level.INFO, "Setting FlatLaf smooth scrolling" );
			UIManager.put( "ScrollPane.smoothScrolling", false );
		}

		// Log the message box font and any later changes to it
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		LOGGER.log(Level.INFO, "Initial FlatLafFont {0}", toolkit.getDesktopProperty("win.messagebox.font"));

		// Each call to this method registers another listener.
		toolkit.addPropertyChangeListener("win.messagebox.font",
				e -> LOGGER.log(Level.INFO, "Changed FlatLafFont {0}", toolkit.getDesktopProperty("win.messagebox.font")));

	}

	private static void windowsUIManagerSetup() {
		// The option pane icons are captured before the font overrides and written back after
		// them.
		String[] iconOps = { "OptionPane.errorIcon", "OptionPane.informationIcon",
				"OptionPane.warningIcon", "OptionPane.questionIcon" };
		int i = 0;
		ImageIcon[] icon = new ImageIcon[iconOps.length];
		for (String key : iconOps) {
			icon[i++] = (ImageIcon)UIManager.get(key);
		}
		Font font = (Font)UIManager.get("Label.font");
		// Only a label font other than 11pt triggers a resize, and only if the resize preference
		// allows it (default true). A 12pt font becomes an 11pt font of the same family and style.
		if (font.getSize() != 11) {
			System.out.println("Detected non 11pt font: " + font.getSize());
			if (RegistryPreferencesHelper.getGuiResizePreference(true)) {
				System.out.println("Setting resize GUI font to 11pt");
				int fontSize = 11;
				Font newFont = font.deriveFont((float)fontSize);
				UIManager.put("Label.font", newFont);
				UIManager.put("Button.font", newFont);
				UIManager.put("List.font", newFont);
				UIManager.put("ComboBox.font", newFont);
				UIManager.put("RadioButton.font", newFont);
				UIManager.put("CheckBox.font", newFont);
				UIManager.put("Spinner.font", newFont);
				UIManager.put("TextField.font", newFont);
				UIManager.put("TabbedPane.font", newFont);
				UIManager.put("Table.font", newFont);
				UIManager.put("TitledBorder.font", newFont);
				UIManager.put("Tree.font", newFont);
				UIManager.put("TextPane.font", newFont);
				// Re-instate JOptionPane icons
				i = 0;
				for (String key : iconOps) {
					UIManager.put(key, icon[i++]);
				}
			}
		}
	}
	
	private static void macUIManagerSetup() {

        System.out.println( "Using LAF: " + UIManager.getLookAndFeel().getName() +
                " (" + UIManager.getLookAndFeel().getDescription() + ")" );

		// Mac-only properties, set only on the non-FlatLaf branch.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "StrataBugs");

		Font font = (Font)UIManager.get("Label.font");
        // Unlike the Windows path, the Mac resize is unconditional. It covers TableHeader but not
        // CheckBox or Spinner.
        int fontSize = 11;

        // Resize selected component fonts
        UIManager.put("Label.font", font.deriveFont((float)fontSize));
        UIManager.put("Button.font", font.deriveFont((float)fontSize));
        UIManager.put("List.font", font.deriveFont((float)fontSize));
        UIManager.put("ComboBox.font", font.deriveFont((float)fontSize));
        UIManager.put("RadioButton.font", font.deriveFont((float)fontSize));
        UIManager.put("TextField.font", font.deriveFont((float)fontSize));
        UIManager.put("Table.font", font.deriveFont((float)fontSize));
        UIManager.put("TableHeader.font", font.deriveFont((float)fontSize));
        UIManager.put("TitledBorder.font", font.deriveFont((float)fontSize));
        UIManager.put("Tree.font", font.deriveFont((float)fontSize));
        UIManager.put("TextPane.font", font.deriveFont((float)fontSize));

		// Selected tab title colours
		UIManager.put("TabbedPane.selectedTabTitleNormalColor", new Color(0, 0, 0));
		UIManager.put("TabbedPane.selectedTabTitleShadowNormalColor", new Color(255, 255, 255));

	}

	/**
	 * Is the default look and feel in use?
	 * @return true if default property is set (or not set - default true)
	 */
	@Deprecated
	public static boolean isDefaultLAF() {
		// The fallback argument means that an unset preference also returns true.
		return RegistryPreferencesHelper.getLookAndFeel(LAF_DEFAULT).equals(LAF_DEFAULT);
	}

	/**
	 * Is native LAF in use?
	 * @return true if native in use
	 */
	public static boolean isNativeLAF() {
		// With no preference stored, setupLookAndFeel() applies the default flat light, so that is
		// the fallback here too.
		return RegistryPreferencesHelper.getLookAndFeel(LAF.getDefaultLAF().registryString).equals(LAF.NATIVE.registryString);
	}

	/**
	 * Get the currently selected look and feel
	 * @return enum
	 */
	public static LAF getLAF() {
		// Matching ignores case. "default" or an unknown stored value resolves to FLAT_LIGHT.
		String registryString = RegistryPreferencesHelper.getLookAndFeel(LAF.getDefaultLAF().registryString);
		for (LAF laf : LAF.values()) {
			if (laf.registryString.equalsIgnoreCase(registryString)) {
				return laf;
			}
		}
		// no match, default
		return LAF.getDefaultLAF();
	}

	/**
	 * Set the chosen look and feel via the User preference
	 * @param laf the required look and feel from the Enum
	 */
	public static void setLAF(LAF laf) {
		// Only stores the choice; it takes effect the next time setupLookAndFeel() runs.
		RegistryPreferencesHelper.putLookAndFeel(laf.registryString);
	}
	
}
