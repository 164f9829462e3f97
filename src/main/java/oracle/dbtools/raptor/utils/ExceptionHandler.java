/*
 * Central reporting point for exceptions. Each entry point records the exception in a shared
 * static field, some first offer it to SQLExceptionListenerRegistry, and the rest show a dialog
 * over the main window: the SQL error dialog for SQLException and the generic exception dialog
 * otherwise. Callers can check wasException after an operation and clear it with reset before the
 * next one.
 */
package oracle.dbtools.raptor.utils;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.dialogs.DialogResources;
import oracle.dbtools.raptor.dialogs.SQLErrorDialog;
import oracle.ide.Ide;
import oracle.javatools.dialogs.ExceptionDialog;
import oracle.javatools.util.CanceledException;
import oracle.javatools.util.SwingUtils;

public class ExceptionHandler {
    /**
     * Last exception recorded by an overload; it stays set until reset clears it.
     */
    private static Exception hitException = null;

    private static String title = DialogResources.getString(4);

    public ExceptionHandler() {
        super();
    }

    public static Exception wasException() {
        return hitException;
    }

    public static void reset() {
        hitException = null;
    }

    /**
     * Records the exception at once but defers the dialog to the Swing event thread, so it may be
     * called from any thread; ConnectionCanceledException and CanceledException are recorded but
     * show nothing.
     */
    public static void handleException(final Exception e) {
        hitException = e;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (e instanceof SQLException) {
                    SQLErrorDialog.showErrorDialog(SwingUtils.getMainWindow(), title, (SQLException) e);
                } else {
                    /* check that it isn't a user cancel exception */
                    if (!(e instanceof ConnectionCanceledException) && !(e instanceof CanceledException)) {
                        ExceptionDialog.showExceptionDialog(SwingUtils.getMainWindow(), e);
                    }
                }
            }
        });
    }

    /**
     * Unlike the one-argument form, shows the dialog on the calling thread and does not skip
     * cancel exceptions; the title argument goes to the SQL dialog alongside the fixed resource
     * title.
     */
    public static void handleException(Exception e, String title, int sqlErrCode) {
        hitException = e;
        if (e instanceof SQLException) {
            SQLErrorDialog.showErrorDialog(SwingUtils.getMainWindow(), ExceptionHandler.title, (SQLException) e, title,
                                           sqlErrCode);
        } else {
            ExceptionDialog.showExceptionDialog(SwingUtils.getMainWindow(), e);
        }
    }

    public static void handleException(Exception e, String title, int sqlErrCode1, int sqlErrCode2, int sqlErrCode3) {
        hitException = e;
        if (e instanceof SQLException) {
            SQLErrorDialog.showErrorDialog(SwingUtils.getMainWindow(), ExceptionHandler.title, (SQLException) e, title,
                                           sqlErrCode1, sqlErrCode2, sqlErrCode3);
        } else {
            ExceptionDialog.showExceptionDialog(SwingUtils.getMainWindow(), e);
        }
    }

    /**
     * Null or empty verb and noun fall back to bundle messages; e is cast to SQLException and the
     * dialog's boolean is returned as is.
     */
    public static boolean handleExceptionWithAction(Exception e, String title, String verb, String noun) {
        hitException = e;
        if (noun == null || noun.length() <= 0) {
            noun = UtilMessages.getString("ExceptionHandler.0");
        }
        if (verb == null || verb.length() <= 0) {
            verb = UtilMessages.getString("ExceptionHandler.1");
        }

        return SQLErrorDialog.showErrorWithActionsDialog(Ide.getMainWindow(), title, (SQLException) e, verb, noun,
                                                         UtilMessages.getString("ExceptionHandler.2"),
                                                         UtilMessages.getString("ExceptionHandler.3"));
    }

    public static void handleException(Exception e, String errorCode, String title, int sqlErrCode1, int sqlErrCode2,
                                       int sqlErrCode3) {
        hitException = e;
        // A listener returning true claims the error and no dialog appears; otherwise a null or
        // empty title takes the deferred one-argument path.
        if (!SQLExceptionListenerRegistry.listenForError(errorCode, title, e)) {
            if (title == null || title.length() <= 0)

                ExceptionHandler.handleException(e);
            else

                ExceptionHandler.handleException(e, title, sqlErrCode1, sqlErrCode2, sqlErrCode3);
        }
    }

    /**
     * Sets hitException only through the delegates, so an error claimed by a listener leaves the
     * previous value.
     */
    public static void handleException(SQLException e, String errorCode, String title, int sqlErrCode) {
        if (!SQLExceptionListenerRegistry.listenForError(errorCode, title, e)) {
            if (title != null && title.length() > 0) {
                ExceptionHandler.handleException(e, title, sqlErrCode);
            } else {
                ExceptionHandler.handleException(e);
            }
        }
    }

    public static void handleException(Exception e, String information) {
        if (e instanceof SQLException) {
            // information goes in as the error code with a null title, so an unclaimed
            // SQLException ends in the deferred dialog.
            handleException((SQLException) e, information, null, 0);
        } else {
            handleException(e);
        }
    }

    public static void handleException(Exception e, String title, boolean backgroundWarning, boolean log) {
        if (!backgroundWarning)
            handleException(e, title);
        else {
            // Background warnings never show a dialog or update hitException; listeners get title
            // in the error-code position.
            SQLExceptionListenerRegistry.listenForError(title, null, e);
            // no dialog for background warnings - only log if allowed
            if (log)
                Logger.getLogger("").log(Level.SEVERE, e.getMessage());
        }
    }

}
