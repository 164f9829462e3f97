package oracle.javatools.util;

/**
 * Stand-in for the IDE's report that the user canceled a task.
 */
public class CanceledException extends Exception {
  public CanceledException() {
  }
}
