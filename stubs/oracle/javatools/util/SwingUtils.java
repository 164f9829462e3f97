package oracle.javatools.util;

import java.awt.Window;

import oracle.ide.Ide;

/**
 * Stand-in for the IDE's Swing helpers.
 */
public class SwingUtils {
  /**
   * @return the IDE's main window; none outside the IDE
   */
  public static Window getMainWindow() {
    return Ide.getMainWindow();
  }
}
