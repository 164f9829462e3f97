package oracle.dbtools.raptor.utils.oerr;

/**
 * The message holds no error code, or the message file does not know it.
 */
public class OerrException extends Exception {
    public OerrException(String message) {
        super(message);
    }
}
