package oracle.dbtools.raptor.dialogs;

import java.awt.Window;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Shows a database error, its message and error code, under an optional heading. The calling
 * thread waits until the dialog is closed. The error codes a caller passes add nothing here.
 */
public class SQLErrorDialog {
    public static void showErrorDialog(Window parent, String title, SQLException e) {
        showErrorDialog(parent, title, e, null, 0);
    }

    /**
     * @param heading shown above the message when not empty
     */
    public static void showErrorDialog(Window parent, String title, SQLException e, String heading, int sqlErrCode) {
        JOptionPane.showMessageDialog(parent, getText(e, heading), title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorDialog(Window parent, String title, SQLException e, String heading, int sqlErrCode1,
                                       int sqlErrCode2, int sqlErrCode3) {
        showErrorDialog(parent, title, e, heading, sqlErrCode1);
    }

    /**
     * Shows the error under the heading of dialog text 5, made of verb and noun.
     * @return true when the first action is chosen, false for the second or when the dialog is
     *         closed
     */
    public static boolean showErrorWithActionsDialog(Window parent, String title, SQLException e, String verb,
                                                     String noun, String action1, String action2) {
        Object[] actions = { action1, action2 };
        String heading = MessageFormat.format(DialogResources.getString(5), verb, noun);
        return JOptionPane.showOptionDialog(parent, getText(e, heading), title, JOptionPane.DEFAULT_OPTION,
                                            JOptionPane.ERROR_MESSAGE, null, actions, actions[0]) == 0;
    }

    private static String getText(SQLException e, String heading) {
        String text = e.getMessage() + "\n(" + e.getErrorCode() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        return heading == null || heading.length() == 0 ? text : heading + "\n\n" + text; //$NON-NLS-1$
    }
}
