package oracle.ide.config;

/**
 * Stand-in for the IDE's environment settings.
 */
public class EnvironOptions {
  /**
   * @return the line terminator: 1 DOS, 2 Unix, 3 MacOS; here the platform's own
   */
  public int getLineTerminator() {
    return "\r\n".equals(System.lineSeparator()) ? 1 : 2;
  }
}
