package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Finds connections by name, and lets one runner at a time use a connection.
 */
public interface ConnectionResolver {
  Connection getConnection(String name) throws SQLException;

  /**
   * @return the name of conn, or null when it has none
   */
  String getConnectionName(Connection conn);

  /**
   * @return the settings of the named connection, empty when the name is unknown
   */
  Properties getConnectionInfo(String name);

  /**
   * @return false when another runner holds conn
   */
  boolean lock(Connection conn);

  void unlock(Connection conn);
}
