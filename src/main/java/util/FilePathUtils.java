package util;

import java.io.File;

/**
 * Helpers for file names and their extensions.
 */
public class FilePathUtils {

    private FilePathUtils() {
    }

    /**
     * @param fileName the file's name or path
     * @param extensions the extensions, without the dot
     * @return whether the file's extension is one of them, ignoring case
     */
    public static boolean isFileExtension(String fileName, String[] extensions) {
        String extension = getFileExtension(fileName);
        for (String e : extensions) {
            if (e.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param path the file's path
     * @return the text after the last dot of the file's name, or "" when there is none
     */
    public static String getFileExtension(String path) {
        // Only the last path element is read, so a dot in a folder name is never taken as the
        // extension.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // For example, "a/b.tar.gz" gives "gz", ".profile" gives "profile" and "name." gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @param path the file's path
     * @param extension the extension, without the dot
     * @return the path, with "." and the extension added unless it already ends with them
     */
    public static String appendExtensionIfNeccesary(String path, String extension) {
        // This check is case-sensitive, unlike isFileExtension, so "x.SQL" with "sql" becomes
        // "x.SQL.sql".
        return path.endsWith("." + extension) ? path : path + "." + extension;
    }
}
