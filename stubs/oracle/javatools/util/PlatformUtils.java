package oracle.javatools.util;

/**
 * Stand-in for the IDE's platform checks.
 */
public class PlatformUtils {
  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }
}
