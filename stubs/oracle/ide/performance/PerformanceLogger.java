package oracle.ide.performance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the IDE's timing log: a timed task's milliseconds go to the FINE level of the logger
 * oracle.ide.performance.
 */
public class PerformanceLogger {
  private static final PerformanceLogger s_logger = new PerformanceLogger();
  private static final Logger LOGGER = Logger.getLogger("oracle.ide.performance");
  private final Map<String, Long> m_starts = new ConcurrentHashMap<String, Long>();

  public static PerformanceLogger get() {
    return s_logger;
  }

  public void startTiming(String task) {
    m_starts.put(task, System.nanoTime());
  }

  public void stopTiming(String task, String message) {
    Long start = m_starts.remove(task);
    if (start != null) {
      LOGGER.fine(message + ": " + (System.nanoTime() - start) / 1000000 + " ms");
    }
  }
}
