package oracle.ide.dialogs;

/**
 * Stand-in for the IDE's report that a progress task failed.
 */
public class ProgressException extends Exception {
  public ProgressException(Throwable cause) {
    super(cause);
  }
}
