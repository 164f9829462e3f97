package oracle.ide;

import java.awt.Window;

import oracle.ide.config.EnvironOptions;

/**
 * Stand-in for the desktop IDE that hosts this back end: outside the IDE nothing runs it, so there
 * is no main window, the settings are the defaults and the status bar only keeps its text.
 */
public class Ide {
  private static final Settings s_settings = new Settings();
  private static final StatusBar s_statusBar = new StatusBar();

  public static boolean isRunning() {
    return false;
  }

  public static Settings getSettings() {
    return s_settings;
  }

  public static StatusBar getStatusBar() {
    return s_statusBar;
  }

  public static Window getMainWindow() {
    return null;
  }

  public static class Settings {
    /**
     * @return the settings of the name: "environment-options" gives EnvironOptions
     */
    public Object getData(String name) {
      return "environment-options".equals(name) ? new EnvironOptions() : null;
    }
  }

  public static class StatusBar {
    private volatile String m_text;

    public void setText(String text) {
      m_text = text;
    }

    public String getText() {
      return m_text;
    }
  }
}
