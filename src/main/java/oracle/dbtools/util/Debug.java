package oracle.dbtools.util;

import java.util.logging.Logger;

/**
 * Debug output, at level FINE of the logger oracle.dbtools.util.Debug.
 */
public class Debug {
  private static final Logger LOGGER = Logger.getLogger(Debug.class.getName());

  public static void debug(Object o) {
    LOGGER.fine(String.valueOf(o));
  }
}
