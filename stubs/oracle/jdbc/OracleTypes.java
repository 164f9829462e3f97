package oracle.jdbc;

/**
 * Stand-in for the database vendor's JDBC type codes beyond java.sql.Types.
 */
public class OracleTypes {
  public static final int TIMESTAMPTZ = -101;
  public static final int TIMESTAMPLTZ = -102;
}
