package oracle.dbtools.raptor.scriptrunner;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The script runner's reports by number, as MessageFormat patterns in scriptrunnerdbarb.properties
 * beside this class.
 */
public class ScriptRunnerDbArb
{
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.scriptrunner.scriptrunnerdbarb"); //$NON-NLS-1$

  private ScriptRunnerDbArb()
  {
  }

  public static String format(int key, Object... args)
  {
    return MessageFormat.format(RESOURCE_BUNDLE.getString(String.valueOf(key)), args);
  }
}
