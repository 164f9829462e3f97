package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the database vendor's JDBC statement type, with the binds only its driver takes.
 */
public interface OraclePreparedStatement extends PreparedStatement {
  /**
   * @param form 2 to bind as a national character set value
   */
  void setFormOfUse(int parameterIndex, short form) throws SQLException;

  void setBinaryDouble(int parameterIndex, double value) throws SQLException;

  void setBinaryFloat(int parameterIndex, float value) throws SQLException;
}
