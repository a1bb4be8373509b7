package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one file extension. Folders are always shown.
 */
public class SbugsFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    /**
     * @param extension the extension, without the dot
     * @param description the text the chooser shows for this filter
     */
    public SbugsFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        // Folders always pass so the user can move between them. Files match by extension ignoring
        // case, so "A.SQL" passes for "sql".
        return f.isDirectory() || FilePathUtils.isFileExtension(f.getName(), new String[] {extension});
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return the extension, without the dot
     */
    public String getExtension() {
        return extension;
    }
}
