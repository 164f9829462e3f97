package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statement helpers: identifiers, bind variables and error positions.
 */
public class DBUtil {
  /**
   * The database's report of a statement it cannot parse: the token it did not expect and, past the
   * first line, the line it stands on.
   */
  private static final Pattern UNEXPECTED_TOKEN = Pattern.compile("unexpected token: (\\S+)(?: : line: (\\d+))?"); //$NON-NLS-1$
  private static final String NAME_CHAR = "[\\w$#]"; //$NON-NLS-1$

  private static DBUtil s_instance;
  private static NamedConnectionResolver s_connectionResolver;

  public DBUtil() {
  }

  public static synchronized DBUtil getInstance() {
    if (s_instance == null) {
      s_instance = new DBUtil();
    }
    return s_instance;
  }

  /**
   * @return the program's one connection resolver
   */
  public static synchronized NamedConnectionResolver getConnectionResolver() {
    if (s_connectionResolver == null) {
      s_connectionResolver = new NamedConnectionResolver();
    }
    return s_connectionResolver;
  }

  /**
   * @return the name in double quotes unless it is a plain identifier (a letter followed by
   *         letters, digits, _, $ or #), which the database reads as typed, in either case
   */
  public static String enquote(String name) {
    if (name.matches("[A-Za-z]" + NAME_CHAR + "*")) { //$NON-NLS-1$ //$NON-NLS-2$
      return name;
    }
    return '"' + name + '"';
  }

  /**
   * @param all true to list a name once per placeholder, false to list each name once
   * @return the names of the bind variables (":name") in the order they stand, leaving out quoted
   *         text and comments
   */
  public static List getBinds(String sql, boolean all) {
    List<String> binds = new ArrayList<String>();
    int i = 0;
    while (i < sql.length()) {
      char c = sql.charAt(i);
      int end;
      if (c == '\'' || c == '"') {
        end = sql.indexOf(c, i + 1);
        i = end < 0 ? sql.length() : end + 1;
      } else if (sql.startsWith("--", i)) { //$NON-NLS-1$
        end = sql.indexOf('\n', i);
        i = end < 0 ? sql.length() : end + 1;
      } else if (sql.startsWith("/*", i)) { //$NON-NLS-1$
        end = sql.indexOf("*/", i + 2); //$NON-NLS-1$
        i = end < 0 ? sql.length() : end + 2;
      } else if (c == ':' && i + 1 < sql.length() && isNameChar(sql.charAt(i + 1))) {
        int start = ++i;
        while (i < sql.length() && isNameChar(sql.charAt(i))) {
          i++;
        }
        String name = sql.substring(start, i);
        if (all || !binds.contains(name)) {
          binds.add(name);
        }
      } else {
        i++;
      }
    }
    return binds;
  }

  /**
   * @return true for a character of NAME_CHAR: an ASCII letter or digit, _, $ or #
   */
  private static boolean isNameChar(char c) {
    return c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#');
  }

  /**
   * Sets the values from parameter 1 on.
   */
  public void bind(PreparedStatement stmt, List binds) throws SQLException {
    for (int i = 0; i < binds.size(); i++) {
      stmt.setObject(i + 1, binds.get(i));
    }
  }

  /**
   * @return the offset in sql at which the database refuses to parse it: the first place on the
   *         reported line where the unexpected token stands; -1 when it parses or no place is given
   */
  public int getErrorOffset(Connection conn, String sql) {
    try {
      conn.prepareStatement(sql).close();
      return -1;
    } catch (SQLException e) {
      Matcher report = UNEXPECTED_TOKEN.matcher(String.valueOf(e.getMessage()));
      if (!report.find()) {
        return -1;
      }
      String[] lines = sql.split("\n", -1); //$NON-NLS-1$
      int line = report.group(2) == null ? 0 : Integer.parseInt(report.group(2)) - 1;
      int lineStart = 0;
      for (int i = 0; i < line && i < lines.length; i++) {
        lineStart += lines[i].length() + 1;
      }
      String token = report.group(1);
      // a word is found whole, not inside a longer name
      String edge = token.matches(NAME_CHAR + "+") ? NAME_CHAR : "(?!)"; //$NON-NLS-1$ //$NON-NLS-2$
      Matcher place = Pattern.compile("(?i)(?<!" + edge + ")" + Pattern.quote(token) + "(?!" + edge + ")") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        .matcher(line < lines.length ? lines[line] : ""); //$NON-NLS-1$
      return place.find() ? lineStart + place.start() : -1;
    }
  }
}
