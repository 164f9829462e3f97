package oracle.dbtools.raptor.scriptrunner;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.query.Bind;

/**
 * The state a script's commands share: feedback, WHENEVER settings, script variables, the base
 * connection and properties the commands leave for the engine.
 */
public class ScriptRunnerContext {
  private int m_feedback = -1;
  private boolean m_outputSupressed = false;
  private final Map<String, Bind> m_varMap = new HashMap<String, Bind>();
  private int m_sqlError = SQLCommandRunner.CONTINUE;
  private int m_osError = SQLCommandRunner.CONTINUE;
  private volatile boolean m_exited = false;
  private final Map<String, Object> m_properties = new HashMap<String, Object>();
  private Connection m_baseConnection;

  /**
   * @return -1 to report every result, -2 to report none, else the row count from which results
   *         are reported
   */
  public int getFeedback()
  {
    return m_feedback;
  }

  public void setFeedback(int feedback)
  {
    m_feedback = feedback;
  }

  public boolean isOutputSupressed()
  {
    return m_outputSupressed;
  }

  public void setOutputSupressed(boolean outputSupressed)
  {
    m_outputSupressed = outputSupressed;
  }

  /**
   * @return the script variables by name
   */
  public Map<String, Bind> getVarMap()
  {
    return m_varMap;
  }

  /**
   * @return the WHENEVER SQLERROR setting: an action of SQLCommandRunner.ACTIONMASK, plus EXIT
   */
  public int getSqlError()
  {
    return m_sqlError;
  }

  public void setSqlError(int sqlError)
  {
    m_sqlError = sqlError;
  }

  /**
   * @return the WHENEVER OSERROR setting, made as getSqlError's
   */
  public int getOsError()
  {
    return m_osError;
  }

  public void setOsError(int osError)
  {
    m_osError = osError;
  }

  public boolean isExited()
  {
    return m_exited;
  }

  public void setExited(boolean exited)
  {
    m_exited = exited;
  }

  public synchronized void putProperty(String name, Object value)
  {
    m_properties.put(name, value);
  }

  public synchronized Object getProperty(String name)
  {
    return m_properties.get(name);
  }

  public Connection getBaseConnection()
  {
    return m_baseConnection;
  }

  public void setBaseConnection(Connection baseConnection)
  {
    m_baseConnection = baseConnection;
  }

  /**
   * @return the bytes of str as the script output carries them, in UTF-8
   */
  public static byte[] stringToByteArrayForScriptRunner(String str)
  {
    return str.getBytes(StandardCharsets.UTF_8);
  }
}
