package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the database vendor's JDBC connection type; the stand-in database's connections
 * are not of it.
 */
public interface OracleConnection extends Connection {
}
