package oracle.dbtools.raptor.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The NLS settings of each connection's session, read on first use and again by populateNLS. A
 * setting the session does not give keeps its usual default.
 */
public class NLSUtils {
    private static final String DATE_FORMAT = "NLS_DATE_FORMAT"; //$NON-NLS-1$
    private static final String TIMESTAMP_FORMAT = "NLS_TIMESTAMP_FORMAT"; //$NON-NLS-1$
    private static final String TIMESTAMP_TZ_FORMAT = "NLS_TIMESTAMP_TZ_FORMAT"; //$NON-NLS-1$
    private static final String NUMERIC_CHARACTERS = "NLS_NUMERIC_CHARACTERS"; //$NON-NLS-1$
    private static final String[][] DEFAULTS = {
        { DATE_FORMAT, "DD-MON-RR" }, //$NON-NLS-1$
        { TIMESTAMP_FORMAT, "DD-MON-RR HH.MI.SSXFF AM" }, //$NON-NLS-1$
        { TIMESTAMP_TZ_FORMAT, "DD-MON-RR HH.MI.SSXFF AM TZR" }, //$NON-NLS-1$
        { NUMERIC_CHARACTERS, ".," } }; //$NON-NLS-1$
    /**
     * Date format elements and their DateTimeFormatter patterns, an element before any that
     * starts it. X, the session's decimal character, has none.
     */
    private static final String[][] DATE_ELEMENTS = {
        { "YYYY", "yyyy" }, { "RRRR", "yyyy" }, { "MONTH", "MMMM" }, { "MON", "MMM" }, //$NON-NLS-1$
        { "YY", "yy" }, { "RR", "yy" }, { "MM", "MM" }, { "DD", "dd" }, { "HH24", "HH" }, //$NON-NLS-1$
        { "HH12", "hh" }, { "HH", "hh" }, { "MI", "mm" }, { "SS", "ss" }, { "AM", "a" }, //$NON-NLS-1$
        { "PM", "a" }, { "FF", "SSSSSSSSS" }, { "X", null } }; //$NON-NLS-1$

    private static final Map<Connection, Map<String, String>> s_settings =
        Collections.synchronizedMap(new WeakHashMap<Connection, Map<String, String>>());

    /**
     * Reads the session's settings again, as after "alter session set nls...".
     */
    public static void populateNLS(Connection conn) {
        Map<String, String> settings = new HashMap<String, String>();
        for (String[] setting : DEFAULTS) {
            settings.put(setting[0], setting[1]);
        }
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select parameter, value from nls_session_parameters")) { //$NON-NLS-1$
            while (rs.next()) {
                settings.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            // the database keeps no such settings: the defaults stand
        }
        s_settings.put(conn, settings);
    }

    private static String getSetting(Connection conn, String name) {
        if (!s_settings.containsKey(conn)) {
            populateNLS(conn);
        }
        return s_settings.get(conn).get(name);
    }

    public static String getDateFormat(Connection conn) {
        return getSetting(conn, DATE_FORMAT);
    }

    public static String getTimeStampFormat(Connection conn) {
        return getSetting(conn, TIMESTAMP_FORMAT);
    }

    public static String getTimeStampWithTimeZoneFormat(Connection conn) {
        return getSetting(conn, TIMESTAMP_TZ_FORMAT);
    }

    /**
     * @return the date, to the fraction of a second of a Timestamp, in the format model
     */
    public static String format(Connection conn, Date date, String model) {
        StringBuilder pattern = new StringBuilder();
        int i = 0;
        while (i < model.length()) {
            String[] element = null;
            for (String[] candidate : DATE_ELEMENTS) {
                if (model.regionMatches(true, i, candidate[0], 0, candidate[0].length())) {
                    element = candidate;
                    break;
                }
            }
            if (element != null) {
                pattern.append(element[1] != null ? element[1]
                    : "'" + getSetting(conn, NUMERIC_CHARACTERS).charAt(0) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                i += element[0].length();
            } else {
                char c = model.charAt(i++);
                // any other letter is literal text, and a quote is doubled
                if (c == '\'') {
                    pattern.append("''"); //$NON-NLS-1$
                } else if (Character.isLetter(c)) {
                    pattern.append('\'').append(c).append('\'');
                } else {
                    pattern.append(c);
                }
            }
        }
        Timestamp time = date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
        return DateTimeFormatter.ofPattern(pattern.toString()).format(time.toLocalDateTime());
    }

    /**
     * @return the number with the session's decimal character
     */
    public static String format(Connection conn, BigDecimal number) {
        return number.toPlainString().replace('.', getSetting(conn, NUMERIC_CHARACTERS).charAt(0));
    }
}
