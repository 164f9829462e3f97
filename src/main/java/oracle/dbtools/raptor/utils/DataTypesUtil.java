package oracle.dbtools.raptor.utils;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class DataTypesUtil {
    /**
     * @return a new CLOB of the connection holding value
     */
    public static Clob getCLOB(String value, Connection conn) throws SQLException {
        Clob clob = conn.createClob();
        clob.setString(1, value);
        return clob;
    }
}
