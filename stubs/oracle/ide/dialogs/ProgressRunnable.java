package oracle.ide.dialogs;

/**
 * Stand-in for the IDE's progress dialog: the work runs on a background thread with no dialog, so
 * nothing offers to cancel it.
 */
public abstract class ProgressRunnable {
  private String m_title;

  protected abstract Object doWork() throws Exception;

  /**
   * Called when the user cancels the work.
   */
  protected void doCancel() {
  }

  public void setTitle(String title) {
    m_title = title;
  }

  public void setCancelable(boolean cancelable) {
  }

  /**
   * Starts the work in the background.
   * @param modal true to wait until the work ends, as a modal dialog holds its caller
   * @throws ProgressException when the awaited work failed
   */
  public void start(boolean modal) throws ProgressException {
    final Exception[] failure = new Exception[1];
    Thread worker = new Thread(() -> {
      try {
        doWork();
      } catch (Exception e) {
        failure[0] = e;
      }
    }, String.valueOf(m_title));
    worker.start();
    if (modal) {
      try {
        worker.join();
      } catch (InterruptedException e) {
        throw new ProgressException(e);
      }
      if (failure[0] != null) {
        throw new ProgressException(failure[0]);
      }
    }
  }
}
