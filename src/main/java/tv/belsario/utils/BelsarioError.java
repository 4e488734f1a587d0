package tv.belsario.utils;

/**
 * An error code with its message, handed to command callbacks.
 */
public class BelsarioError {
    private final String code;
    private final String message;

    private BelsarioError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BelsarioError newError(String code, String message) {
        return new BelsarioError(code, message);
    }

    /**
     * Joins both parts. Code "E1" with message "timeout" gives "E1: timeout".
     */
    public String getMessage() {
        return code + ": " + message;
    }
}
