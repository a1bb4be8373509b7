package com.valdetix.util.ui;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

import util.exception.StackError;

/**
 * Provides a method for viewing help pages from a variety of possible locations (local, external,
 * internal, web etc.).
 *
 */
public class HelpUtils {

	private static final String WWW_HELP_PATH = "http://www.vendor.example/StrataBugs/v3.0/help/";
	private static final String WWW_BLOG_PATH = "http://www.vendor.example/blog/index.php/";
	private static final String WWW_ADMIN_PATH = "https://www.vendor.example/site/admin/";

	private HelpUtils() {}
	
	public enum HelpLocation { IE, FF, LOCAL, WEB }
	
	/**
	 * Shared, mutable root that openHelp() prefixes to the page name, so it must end with a
	 * separator. initHelp() and setHelpLocation() change it.
	 */
	private static String helpRoot = WWW_HELP_PATH;
	private static final String blogRoot = "http://www.vendor.example/blog/index.php";

	/**
	 * Launch help in current browser
	 * @param page the page (doc) to view
	 */
	public static void openHelp(String page) {
		
		try {
			// For file roots, the page's existence is checked first. A missing page shows a
			// warning and no browser opens.
			if (helpRoot.startsWith("file:///")) {
				String file = helpRoot.substring("file:///".length()) + page;
				if (!new File(file).exists()) {
					JOptionPane.showMessageDialog(null, "Help page '" + file + "' does not exist.",
							"StrataBugs Help", JOptionPane.WARNING_MESSAGE);
					return;
				}
			} else if (helpRoot.startsWith("http://127.0.0.1:8082/resource/jar:file:/")) {
				// No check possible for internal web site
			} else if (helpRoot.startsWith("jar:file:/")) {
				// Jar roots are handed to a separate browser process instead of Desktop.browse(),
				// and the method returns here.
				Runtime r = Runtime.getRuntime();
				r.exec ("\"C:\\Program Files\\Mozilla firefox\\firefox.exe\"  \""+helpRoot+page+" \"");  
				return;
			}
			URL url = new URL(helpRoot + page);
			Desktop.getDesktop().browse(url.toURI());
		} catch (HeadlessException | IOException | URISyntaxException ex) {
			StackError.showStackError(ex.getMessage(), ex);
		}
	}
	

	/**
	 * Show a specific blog post
	 * @param permalink the last part of the post URL
	 */
	public static void openBlog(String permalink) {
		try {
			URL url = URI.create(WWW_BLOG_PATH + permalink).toURL();
			Desktop.getDesktop().browse(url.toURI());
		} catch (IllegalArgumentException | IOException | URISyntaxException e) {
			StackError.showStackError("Error opening blog post", e);
		}
	}

	/**
	 * Open a page on the admin support site
	 *
	 * @param page the page relative to the admin site root
	 */
	public static void openAdminSupport(String page) {
		try {
			URI uri = URI.create(WWW_ADMIN_PATH + page);
			Desktop.getDesktop().browse(uri);
		} catch (RuntimeException | IOException e) {
			StackError.showStackError("Error opening page", e);
		}
	}


	/**
	 * Select a help location, internal, local or external, or use external by default
	 * @return The current help location
	 */
	public static HelpLocation initHelp() {
		String userHelpPath = RegistryPreferencesHelper.getHelpPathPreference();
		if (!StringUtils.isEmpty(userHelpPath)) {
			if (userHelpPath.startsWith("http://")) {
				helpRoot = userHelpPath;
				return HelpLocation.IE;
			} else if (userHelpPath.startsWith("jar:file:")) {
				helpRoot = userHelpPath;
				return HelpLocation.FF;
			} else {
				String filePath = userHelpPath.substring("file:///".length());
				if (new File(filePath).exists()) {
					helpRoot = userHelpPath;
					return HelpLocation.LOCAL;
				}
				// Can't see help files at this location, so remove the preference
				RegistryPreferencesHelper.getPreferences().remove("help_path");
			}
		}
		// Reached with helpRoot unchanged, which is the web path unless an earlier
		// setHelpLocation() call changed it.
		return HelpLocation.WEB;
	}
	
	public static void setHelpLocation(HelpLocation location) {
		switch (location) {
		case IE :
			// Uses the working directory, where jsbugs_help.zip must sit. A working directory of
			// C:\app gives ".../jar:file:/C:/app/jsbugs_help.zip!/help/".
			File ieFile = new File("").getAbsoluteFile();
			helpRoot = "http://127.0.0.1:8082/resource/jar:file:/" +
						ieFile.getPath().replace(File.separatorChar, '/') +
						"/jsbugs_help.zip!/help/";
			System.out.println("Help location URL set to: " + helpRoot);
		    RegistryPreferencesHelper.putHelpPathPreference(helpRoot);
			break;
		case FF :
			File ffFile = new File("").getAbsoluteFile();
			helpRoot = "jar:file:///" +
					ffFile.getPath().replace(File.separatorChar, '/') +
					"/jsbugs_help.zip!/help/";
			System.out.println("Help location URL set to: " + helpRoot);
		    RegistryPreferencesHelper.putHelpPathPreference(helpRoot);
			break;
		case LOCAL :
    		JFileChooser fc = new JFileChooser();
    		File file = new File(".");
    		fc.setCurrentDirectory(file);
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Select folder containing html help files");
			fc.setApproveButtonText("Select");		
			if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				// The trailing slash lets openHelp() append a page name; the path takes '/' as a
				// URL must. A cancelled chooser leaves both the root and the preference unchanged.
				helpRoot = "file:///" + fc.getSelectedFile().getPath().replace(File.separatorChar, '/') + '/';
				System.out.println("Help location URL set to: " + helpRoot);
			    RegistryPreferencesHelper.putHelpPathPreference(helpRoot);
			}
			break;
		case WEB :
			helpRoot = WWW_HELP_PATH;
			System.out.println("Help location URL set to: " + helpRoot);
		    // WEB is stored as the absence of a preference, which initHelp() reads back as WEB.
		    RegistryPreferencesHelper.getPreferences().remove("help_path");
			break;
		}
	}

}
