/*
 * Shows Swing and AWT dialogs for picking files or directories to read, and files to write. On
 * macOS the native AWT FileDialog is used when the filters allow it; otherwise JFileChooser is
 * used. Read requests all pass through the six-argument chooseReadableFiles. It moves the start
 * folder up to an existing directory, shows a dialog, then checks each chosen file for existence,
 * readability and an expected extension. Save dialogs preselect the filter matching the last
 * export via getSelectedExtension and add an extension when one is missing. chooseFileToWrite
 * reads its start path from the database under lastValWin and stores the chosen path back there.
 */
package com.valdetix.util.io;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import model3.Lastval;
import model3.SBdb;

import org.apache.commons.lang3.StringUtils;

import util.FilePathUtils;
import util.SbugsFileFilter;

public class FileChooserUtils {
	/**
	 * Shared filter constants passed into the dialogs below; FileNameExtensionFilter compares
	 * extensions case-insensitively, and in saveAsDialogWithFilters a filter's first extension is
	 * the one added to names that lack a matching one.
	 */
	public static final FileNameExtensionFilter EXCEL_FILTER = new FileNameExtensionFilter("Excel Workbook (*.xlsx)", "xlsx");
	public static final FileNameExtensionFilter CSV_FILTER = new FileNameExtensionFilter("Comma separated value (*.csv)", "csv");
	public static final FileNameExtensionFilter TEXT_FILTER = new FileNameExtensionFilter("Text file (*.txt)", "txt");
	public static final FileNameExtensionFilter LEGACY_EXCEL_FILTER = new FileNameExtensionFilter("Excel 97-2003 Workbook (*.xls)", "xls");
	public static final FileNameExtensionFilter SBG_FILTER = new FileNameExtensionFilter("StrataBugs SBG/XML", "sbg");
	public static final FileNameExtensionFilter JSON_FILTER = new FileNameExtensionFilter("JSON - JavaScript Object Notation (.json)", "json");
	public static final FileNameExtensionFilter SHAPFEILE_FILTER = new FileNameExtensionFilter("Shapefile", "shp");
	/**
	 * This filter has four extensions, so on macOS chooseReadableFiles uses JFileChooser for it
	 * unless forceNative is set.
	 */
	public static final FileNameExtensionFilter IMAGE_FILTER = new FileNameExtensionFilter("JPEG/TIFF images", "jpg", "jpeg", "tif", "tiff");
	
	public FileChooserUtils() {
		super();
	}
	
	
	/**
	 * Choose a single readable file.
	 * 
	 * @param parent
	 * @param filter
	 * @param initialDirectory
	 * @return The chosen file, or null if none was chosen.
	 */
	public static File chooseReadableFile(
			final Component parent, 
			FileNameExtensionFilter filter,
			File initialDirectory) {
		// With multiple selection off, the array holds at most one file; null means the dialog was
		// cancelled or a check below rejected the file.
		File[] files = chooseReadableFiles(parent, filter, initialDirectory, false);
		
		if (files != null && files.length > 0) {
			return files[0];
		} else {
			return null;
		}
		
	}
	
	/**
	 * Use a file chooser dialog (native on Mac where possible) to choose one or many readable files.
	 * 
	 * @param parent
	 * @param filter
	 * @param initialDirectory
	 * @param multipleSelection
	 * @return
	 */
	public static File[] chooseReadableFiles(
			final Component parent, 
			FileNameExtensionFilter filter,
			File initialDirectory,
			boolean multipleSelection) {
		
		// Defaults to FILES_ONLY, so directories can't be chosen through this overload.
		return chooseReadableFiles(parent, filter, initialDirectory, multipleSelection, JFileChooser.FILES_ONLY);
		
	}
	
	/**
	 * Use a file chooser dialog (native on Mac where possible) to choose the specified file/directory.
	 * 
	 * @param parent
	 * @param filter
	 * @param initialDirectory
	 * @param multipleSelection
	 * @param fileOrDirectoyMode Either JFileChooser.DIRECTORIES_ONLY, JFileChooser.FILES_ONLY, or JFileChooser.FILES_AND_DIRECTORIES
	 * @return
	 */
	public static File[] chooseReadableFiles(
			final Component parent, 
			FileNameExtensionFilter filter,
			File initialDirectory,
			boolean multipleSelection,
			int fileOrDirectoyMode) {
		
		// forceNative is false here, so on macOS a filter with several extensions falls back to
		// JFileChooser.
		return chooseReadableFiles(parent, filter, initialDirectory, multipleSelection, fileOrDirectoyMode, false);
		
	}
	
	/**
	 * Use a file chooser dialog (native on Mac where possible) to choose the specified file/directory.
	 * 
	 * @param parent
	 * @param filter
	 * @param initialDirectory
	 * @param multipleSelection
	 * @param fileOrDirectoyMode Either JFileChooser.DIRECTORIES_ONLY, JFileChooser.FILES_ONLY, or JFileChooser.FILES_AND_DIRECTORIES
	 * @return
	 */
	public static File[] chooseReadableFiles(
			final Component parent, 
			final FileNameExtensionFilter filter,
			File initialDirectory,
			boolean multipleSelection,
			int fileOrDirectoyMode, boolean forceNative) {
		File[] files = null;
		
		// The initial directory must exist :
		while (
				initialDirectory != null 
				&& (initialDirectory.exists() == false || initialDirectory.isDirectory() == false)) {
			
			// Example: for /a/b/report.csv where only /a exists, the loop ends at /a; a path with
			// no existing ancestor ends as null and the dialog opens at its default location.
			initialDirectory = initialDirectory.getParentFile();
			
		}
		
		// The native dialog is used on macOS when there is no filter, the filter has exactly one
		// extension, or forceNative is set.
		if (System.getProperty("os.name").startsWith("Mac") && (filter == null || filter.getExtensions().length == 1 || forceNative)) {
			final Window parentWindow = SwingUtilities.getWindowAncestor(parent);
			final FileDialog nativeFc;
			// FileDialog needs a Dialog or Frame as owner, so the window ancestor of parent is
			// cast to whichever it is.
			if (parentWindow instanceof Dialog) nativeFc = new FileDialog( (Dialog) parentWindow, "Choose File", FileDialog.LOAD );
			else nativeFc = new FileDialog( (Frame) parentWindow, "Choose File", FileDialog.LOAD );
			
			if (initialDirectory != null && initialDirectory.exists()) {
				try {
					// Any exception here is swallowed and the dialog just opens in its default
					// folder.
					nativeFc.setDirectory(initialDirectory.getPath());
				} catch (Exception e) {

				}
			}
			
			// The native dialog has no filter drop-down, so the extension filter is turned into a
			// name test: "Data.CSV" passes for "csv" because the name is lowercased before the "."
			// + ext suffix check.
			nativeFc.setFilenameFilter(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					if (filter == null) {
						return true;
					}
					for (String ext : filter.getExtensions()) {
						if (name.toLowerCase().endsWith("." + ext)) {
							return true;
						}
					}
					return false;
				}
			});
			
			nativeFc.setMultipleMode(multipleSelection);
			// FileDialog knows only LOAD and SAVE, so the dialog stays in LOAD mode; macOS offers
			// directories instead of files while its property is set.
			nativeFc.setMode(FileDialog.LOAD);
			// setVisible blocks until the modal dialog closes, so the property is set just for
			// this dialog and cleared afterwards; later FileDialogs then open in file mode again.
			System.setProperty("apple.awt.fileDialogForDirectories", String.valueOf(fileOrDirectoyMode == JFileChooser.DIRECTORIES_ONLY));
			nativeFc.setVisible(true);
			System.clearProperty("apple.awt.fileDialogForDirectories");
			
			// On cancel getFiles returns an empty array, not null, so the checks below are skipped
			// and an empty array is returned.
			files = nativeFc.getFiles();
			
		}
		else {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(filter);
			fc.setMultiSelectionEnabled(multipleSelection);
			
			if (initialDirectory != null && initialDirectory.exists() && initialDirectory.getPath().length() > 0) {
				try {
					fc.setCurrentDirectory(initialDirectory);
				} catch (Exception e) {

				}
				
			}
			
			// In this branch directory mode comes from the selection mode rather than the macOS
			// property.
			fc.setFileSelectionMode(fileOrDirectoyMode);
			
			
			int result = fc.showOpenDialog(parent);
			
			// Cancel or error returns at once, before any file checks.
			if (result != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			else if (multipleSelection) {
				files = fc.getSelectedFiles();
			} else {
				File file = fc.getSelectedFile();
				// A single selection is wrapped in a one-element array so the checks below treat
				// both modes alike.
				files = new File[] {file};
			}
			
		}
		
		if (files == null) {
			return null;
		}
		
		// Files are checked in order, and the first failure shows a message and returns null, so
		// one bad file discards the whole selection.
		for (File file : files) {
			if (!file.exists()) {
				// One of the files does not exist - abort :
				JOptionPane.showMessageDialog(parent, 
						"StrataBugs can't file the specified file : " + file.getPath(), 
						"File not found", 
						JOptionPane.INFORMATION_MESSAGE);
				return null;
			}
			else if (!file.canRead()) {
				// Can't read from one of the files - abort :
				JOptionPane.showMessageDialog(parent, 
						"StrataBugs can't read from the specified file : " + file.getPath(), 
						"Error reading file", 
						JOptionPane.INFORMATION_MESSAGE);
				return null;
			}
			
			String fname = file.getName();
			
			// Runs only with a filter (chooseDirectory passes none). Example: CSV_FILTER and
			// "data.txt" prompts with "(csv)". Answering No or closing the prompt returns null.
			if (filter != null && !FilePathUtils.isFileExtension(fname, filter.getExtensions())) {
				// The file extension does not match one of the acceptable extensions, confirm with user :
				
				String confirmText = "The file extension of the file " + fname + " was not one of the expected extensions (" + 
						StringUtils.join(filter.getExtensions(), ", ") + ")." +
						"\r\nAre you sure you would like to read from " + fname + "?";
				
				int response = JOptionPane.showConfirmDialog(parent, 
						confirmText, 
						"Unexpected file extension", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE);
				
				if (response != JOptionPane.YES_OPTION) {
					return null;
				}
			}
			
		}
	
	
		
		
		// May be an empty array after a native cancel, so callers must check length as well as
		// null.
		return files;
	}

	/**
	 * Choose a directory using a file chooser dialog.
	 * 
	 * @param parent
	 * @param initialDirectory
	 * @return
	 */
	public static File chooseDirectory(Component parent, File initialDirectory) {
		// A null filter means the macOS native dialog is used, in directory mode, and the
		// extension check is skipped.
		File[] files = chooseReadableFiles(parent, null, initialDirectory, false, JFileChooser.DIRECTORIES_ONLY);
		
		if (files != null && files.length > 0) {
			return files[0];
		} else {
			return null;
		}
	}

	
	

	public static File saveAsGridDataDialog(Component parent, String lastFileExported) {
		// Three filters are passed, so on macOS this always uses JFileChooser rather than the
		// native dialog.
		return saveAsDialogWithFilters(parent, lastFileExported, (String) null, EXCEL_FILTER, CSV_FILTER, LEGACY_EXCEL_FILTER);
	}
	
	public static File saveAsGridDataDialog(Component parent, String lastFileExported, String defaultName) {
		return saveAsDialogWithFilters(parent, lastFileExported, defaultName, EXCEL_FILTER, CSV_FILTER, LEGACY_EXCEL_FILTER);
	}
	
	public static File saveAsExcelWorkbookDialog(Component parent, String lastFileExported, String defaultName) {
		return saveAsDialogWithFilters(parent, lastFileExported, defaultName, EXCEL_FILTER, LEGACY_EXCEL_FILTER);
	}
	
	public static File saveAsDialogWithFilters(Component parent, String lastFileExported, final FileNameExtensionFilter... filters) {
		// A null defaultName leaves the file name field empty in either dialog.
		return saveAsDialogWithFilters(parent, lastFileExported, null, filters);
	}
	
	/**
	 * Generic save dialog using a specified file name filter.
	 * 
	 * @param parent
	 * @param lastFileExported
	 * @param filters
	 * @return
	 */
	public static File saveAsDialogWithFilters(Component parent, String lastFileExported, String defaultName, final FileNameExtensionFilter... filters) {
		
		// The native dialog is used when there is exactly one filter, however many extensions it
		// holds.
		if (System.getProperty("os.name").startsWith("Mac") && (filters == null || filters.length == 1)) {
			final Window parentWindow = SwingUtilities.getWindowAncestor(parent);
			final FileDialog nativeFc;
			if (parentWindow instanceof Dialog) nativeFc = new FileDialog( (Dialog) parentWindow, "Choose Save File", FileDialog.SAVE );
			else nativeFc = new FileDialog( (Frame) parentWindow, "Choose Save File", FileDialog.SAVE );
			
			// An existing file opens the dialog in its parent folder, and an existing directory is
			// used as is.
			if (!StringUtils.isBlank(lastFileExported)) {
				File initialDirectory = new File(lastFileExported);
				// An existing file opens the dialog in its folder.
				if (initialDirectory.isFile()) initialDirectory = initialDirectory.getParentFile();
				
				// A path that doesn't exist is not walked upward here, unlike the JFileChooser
				// branch; the dialog then opens in its default folder.
				if (initialDirectory != null && initialDirectory.exists()) {
					nativeFc.setDirectory(initialDirectory.getPath());
				}
			}
			
			nativeFc.setFile(defaultName);
			
			// A name passes if it ends with "." plus any extension of any filter.
			nativeFc.setFilenameFilter(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					for (FileNameExtensionFilter filter : filters) {
						for (String ext : filter.getExtensions()) {
							if (name.toLowerCase().endsWith("." + ext)) {
								return true;
							}
						}
					}
					
					return false;
				}
			});
			
			final FilenameFilter filter = nativeFc.getFilenameFilter();
			
			System.out.println(filter.accept(new File("."), "file"));
			
			nativeFc.setVisible(true);
			
			// The native branch returns the name as typed, with no extension added and no
			// overwrite prompt from this code.
			File[] selected = nativeFc.getFiles();
			return (selected.length > 0? selected[0] : null);
			
		}
		
		
		
		JFileChooser fc = new JFileChooser();
		
		// Needs at least one filter with at least one extension, since getSelectedExtension reads
		// filters[0] first.
		String selectedExtension = getSelectedExtension(lastFileExported, filters).toLowerCase();
		
		
		if (!StringUtils.isBlank(lastFileExported)) {
			File f = new File(lastFileExported);
			
			// Same upward walk as in chooseReadableFiles; if nothing exists f becomes null, and
			// JFileChooser treats a null current directory as its default directory.
			while (f != null && (f.exists() == false || f.isDirectory() == false)) {
				f = f.getParentFile();
			}
			
			try {
				fc.setCurrentDirectory(f);
			} catch (Exception e) {

			}
		}
		
		// Each filter becomes choosable, and the one holding the last export's extension is made
		// current. Example: last export "out.csv" with the grid filters selects CSV_FILTER.
		for (FileNameExtensionFilter filter : filters) {
			fc.addChoosableFileFilter(filter);
			
			for (String ext : filter.getExtensions()) {
				if (ext.toLowerCase().equals(selectedExtension)) {
					fc.setFileFilter(filter);
				}
			}
		}
		
		if (StringUtils.isNotBlank(defaultName)) {
			fc.setSelectedFile(new File(defaultName));
		}
		

		
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		int result = fc.showSaveDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION) {
			
			String path = fc.getSelectedFile().getPath();
			
			
			// Only a FileNameExtensionFilter gives extensions to check; the instanceof test also
			// rules out null.
			if (fc.getFileFilter() != null && fc.getFileFilter() instanceof FileNameExtensionFilter) {
				FileNameExtensionFilter filter = (FileNameExtensionFilter)fc.getFileFilter();
				
				if (filter != null && filter.getExtensions().length > 0) {
					boolean found = false;
					String pathExt = FilePathUtils.getFileExtension(path).toLowerCase();
					
					for (String ext : filter.getExtensions()) {
						if (ext.toLowerCase().equals(pathExt)) {
							found = true;
							break;
						}
					}
					
					// Example: "results" saved under EXCEL_FILTER has no "xlsx" extension, so it
					// is passed on with "xlsx"; "results.csv" under CSV_FILTER is kept as typed.
					if (!found) {
						path = FilePathUtils.appendExtensionIfNeccesary(path, filter.getExtensions()[0]);
					}
				}
			}
			
			return new File(path);
		} else {
			// Cancel returns null; this method asks no overwrite question, so callers handle
			// existing files.
			return null;
		}
		
	}

	/**
	 * Get the selected extension from a list of filters and last filename used.
	 * 
	 * @param lastFilePath The last file path.
	 * @param filters The list of file name extension filters.
	 * 
	 * @return
	 */
	public static String getSelectedExtension(String lastFilePath, final FileNameExtensionFilter[] filters) {
		// Throws if filters is empty or its first filter has no extensions; otherwise that first
		// extension is the fallback.
		String defaultExtension = filters[0].getExtensions()[0];
		
		if (lastFilePath == null || lastFilePath.isEmpty()) {
			return defaultExtension;
		}
		
		String lastExtension = FilePathUtils.getFileExtension(lastFilePath).toLowerCase();
		
		if (lastExtension == null || lastExtension.isEmpty()) {
			return defaultExtension;
		}
		
		lastExtension = lastExtension.toLowerCase();
		
		for (FileNameExtensionFilter filter : filters) {
			for (String ext : filter.getExtensions()) {
				// Returns the extension as spelled in the filter. Example: "C:/exports/Grid.XLS"
				// with the grid filters matches "xls" in LEGACY_EXCEL_FILTER; an unknown "pdf"
				// falls through to "xlsx".
				if (lastExtension.equals(ext.toLowerCase())) {
					return ext;
				}
			}
		}
		
		return defaultExtension;
		
	}
	
	

	/**
	 * extensions and descriptions are parallel arrays: descriptions[i] labels extensions[i], and
	 * extensions[0] is the default. If the lookup throws SQLException, lastFile stays null and no
	 * start folder is set.
	 */
	public static File chooseFileToWrite(SBdb db, Component parent, String lastValWin, String[] extensions, String[] descriptions, String defaultFileName) {
	    File file = null;
	    File lastFile = null;

	    // Start from the last path stored under lastValWin, if any.
	    try {
	    	lastFile = new File(Lastval.getString(db, lastValWin));
		} catch (SQLException ex) {

		}
	    
		// The native dialog is used when there is at most one extension.
		if (System.getProperty("os.name").startsWith("Mac") && (extensions == null || extensions.length == 1)) {
	    	final Window parentWindow = SwingUtilities.getWindowAncestor(parent);
			final FileDialog nativeFc;
			if (parentWindow instanceof Dialog) nativeFc = new FileDialog( (Dialog) parentWindow, "Choose Save File", FileDialog.SAVE );
			else nativeFc = new FileDialog( (Frame) parentWindow, "Choose Save File", FileDialog.SAVE );
			
			if (lastFile != null && !StringUtils.isBlank(lastFile.getPath())) {
				// Climbs to the nearest existing directory, as the other methods do.
				while (lastFile != null && lastFile.isDirectory() == false) {
					lastFile = lastFile.getParentFile();
				}
				
				if (lastFile != null) {
					nativeFc.setDirectory(lastFile.getPath());
				}
			}
			
			nativeFc.setFile(defaultFileName);
			
			nativeFc.setFilenameFilter(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// A name passes if its lowercased form ends with "." plus one of the
					// extensions.
					for (int i = 0; i < extensions.length; i++) {
						if (name.toLowerCase().endsWith("." + extensions[i])) {
							return true;
						}
					}
					
					return false;
				}
			});
			
			
			
			nativeFc.setVisible(true);
			
			File[] selected = nativeFc.getFiles();
			file = (selected.length > 0? selected[0] : null);
			
		} else {
		    JFileChooser jFileChooser = new JFileChooser();
		    SbugsFileFilter ff, useThis = null;
		    String extension;
		    // The first filter becomes current, and the accept-all filter is removed, so the user
		    // can only choose among these extensions.
		    for (int i = 0; i < extensions.length; i++) {
		    	ff = new SbugsFileFilter(extensions[i], descriptions[i]);
		    	jFileChooser.addChoosableFileFilter(ff);
		    	if (i == 0) useThis = ff;
		    }

		    jFileChooser.setAcceptAllFileFilterUsed(false);
		    jFileChooser.setFileFilter(useThis);

		    try {
		    	//Set path and file name if known.
		    	if (lastFile != null && !StringUtils.isBlank(lastFile.getPath())) {
		    		// Unlike the other methods, this walk stops at any existing path, file or
		    		// directory; for a file, JFileChooser.setCurrentDirectory uses its parent
		    		// folder.
		    		while (lastFile != null && lastFile.exists() == false) {
		    			lastFile = lastFile.getParentFile();
		    		}
		    		
		    		try {
		    			jFileChooser.setCurrentDirectory(lastFile);
		    		} catch (Exception e) {

		    		}
		    	}

		    	if (defaultFileName != null) jFileChooser.setSelectedFile(new File(defaultFileName));
		    } catch (Exception ex) {
		    	/*Done non-essentially*/
		    }

		    if (JFileChooser.APPROVE_OPTION != jFileChooser.showSaveDialog(parent)) return null;

		    file = jFileChooser.getSelectedFile();
		    SbugsFileFilter filter =  (SbugsFileFilter)jFileChooser.getFileFilter();
		    // The extension comes from the current filter. Without one, an existing file such as
		    // "/tmp/a.csv" gives the text after the path's first dot ("csv"); otherwise
		    // extensions[0] is used.
		    if (filter != null) {
		    	extension = filter.getExtension(); 
		    } else if (file.exists()) { //not foolproof.
		    	String path = file.getPath();
		    	extension = path.substring(path.indexOf(".") + 1);
		    } else {
		    	extension = extensions[0];
		    }

		    // Example: "report" with extension "csv" becomes "report.csv"; a name already ending
		    // in ".csv" is kept.
		    if (!file.getName().endsWith("." + extension)) file = new File(file.getPath() + "." + extension);
		    // The overwrite check runs after the extension is added, so it tests the name that
		    // will actually be written.
		    if (file.exists() && JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(parent, "Overwrite file?", "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) return null;
		}
	    
	    // The chosen path is stored for the next call; a native cancel leaves file null and stores
	    // nothing.
	    if (file != null) {
	    	Lastval.tryPutString(db, lastValWin, file.getPath());
	    }
	    return file;
	}

}
