package oracle.dbtools.raptor.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets other parts take errors before ExceptionHandler shows them.
 */
public class SQLExceptionListenerRegistry {
    public interface SQLExceptionListener {
        /**
         * @return true when the error is handled, so no dialog is needed
         */
        boolean handleError(String errorCode, String title, Exception e);
    }

    private static final List<SQLExceptionListener> s_listeners = new CopyOnWriteArrayList<SQLExceptionListener>();

    public static void registerListener(SQLExceptionListener listener) {
        s_listeners.add(listener);
    }

    /**
     * Asks each listener in turn until one handles the error.
     * @return true when a listener handled it
     */
    public static boolean listenForError(String errorCode, String title, Exception e) {
        for (SQLExceptionListener listener : s_listeners) {
            if (listener.handleError(errorCode, title, e)) {
                return true;
            }
        }
        return false;
    }
}
