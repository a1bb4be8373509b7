package util;

/**
 * Thrown when the user may not do what was asked, such as running an update statement.
 */
public class SBPermissionException extends Exception {

    /**
     * @param message what the user may not do
     */
    public SBPermissionException(String message) {
        // The exception is checked, so every caller that can be refused must declare it or catch
        // it.
        super(message);
    }
}
