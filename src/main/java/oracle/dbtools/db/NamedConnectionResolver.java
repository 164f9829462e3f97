package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The program's connections by name. Each name's settings hold the JDBC "url", the "user" and
 * "password", and what the runners read, such as PreferfedFetchSize; all of them go to the driver.
 * A connection opens on first use with auto-commit off, so a script's changes wait for its commit
 * or rollback.
 */
public class NamedConnectionResolver implements ConnectionResolver {
  private final Map<String, Properties> m_info = Collections.synchronizedMap(new HashMap<String, Properties>());
  private final Map<String, Connection> m_connections = new HashMap<String, Connection>();
  private final Map<Connection, ReentrantLock> m_locks =
    Collections.synchronizedMap(new WeakHashMap<Connection, ReentrantLock>());

  public void addConnection(String name, Properties info) {
    m_info.put(name, info);
  }

  public synchronized Connection getConnection(String name) throws SQLException {
    Connection conn = m_connections.get(name);
    if (conn == null || conn.isClosed()) {
      Properties info = getConnectionInfo(name);
      conn = DriverManager.getConnection(info.getProperty("url"), info); //$NON-NLS-1$
      conn.setAutoCommit(false);
      m_connections.put(name, conn);
    }
    return conn;
  }

  public synchronized String getConnectionName(Connection conn) {
    for (Map.Entry<String, Connection> entry : m_connections.entrySet()) {
      if (entry.getValue() == conn) {
        return entry.getKey();
      }
    }
    return null;
  }

  public Properties getConnectionInfo(String name) {
    Properties info = m_info.get(name);
    return info != null ? info : new Properties();
  }

  public boolean lock(Connection conn) {
    return m_locks.computeIfAbsent(conn, c -> new ReentrantLock()).tryLock();
  }

  public void unlock(Connection conn) {
    m_locks.get(conn).unlock();
  }
}
