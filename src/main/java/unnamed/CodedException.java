/*
 * Checked exception that carries an integer code alongside its message and cause.
 */
package unnamed;

public final class CodedException extends Exception {
    public final int code;

    public CodedException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
