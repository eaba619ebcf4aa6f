/*
 * Pairs a status code with its message in public, mutable fields.
 */
package manage.connection;

/**
 * Error of a server call: a status code and its message.
 */
public class NSError {
    public int code;
    public String message;

    public NSError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
