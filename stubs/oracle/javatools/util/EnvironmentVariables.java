package oracle.javatools.util;

/**
 * Stand-in for the IDE's access to the environment.
 */
public class EnvironmentVariables {
  /**
   * @return the variable's value, or null when it is not set
   */
  public static String getVariable(String name) {
    return System.getenv(name);
  }
}
