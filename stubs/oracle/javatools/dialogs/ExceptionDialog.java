package oracle.javatools.dialogs;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Stand-in for the IDE's exception dialog: a message box with the exception's class and message.
 */
public class ExceptionDialog {
  public static void showExceptionDialog(Window parent, Exception e) {
    JOptionPane.showMessageDialog(parent, e.getClass().getName() + ": " + e.getMessage(), "Exception",
                                  JOptionPane.ERROR_MESSAGE);
  }
}
