package oracle.dbtools.raptor.utils;

/**
 * Thrown when the user cancels opening a connection; it is not an error to show.
 */
public class ConnectionCanceledException extends Exception {
    public ConnectionCanceledException(String message) {
        super(message);
    }
}
