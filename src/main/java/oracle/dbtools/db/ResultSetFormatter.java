package oracle.dbtools.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.dbtools.raptor.format.CSVFormatter;
import oracle.dbtools.raptor.format.HTMLFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.format.SQLPLUSFormatter;

/**
 * Writes the rows of a result set to a stream in one of the script runner's layouts, in UTF-8.
 * Each method returns the number of rows written.
 */
public class ResultSetFormatter {
  public int rset2sqlplus(ResultSet rs, Connection conn, OutputStream out) throws IOException {
    return print(new SQLPLUSFormatter(), rs, out);
  }

  public int rset2html(ResultSet rs, OutputStream out) throws IOException {
    return print(new HTMLFormatter(), rs, out);
  }

  public int rset2csv(ResultSet rs, OutputStream out) throws IOException {
    return print(new CSVFormatter(), rs, out);
  }

  /**
   * A ROWSET with a ROW per row and in it an element per column, named after the column.
   */
  public int rset2xml(ResultSet rs, OutputStream out) throws SQLException, IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    ResultSetMetaData meta = rs.getMetaData();
    int rows = 0;
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROWSET>\n"); //$NON-NLS-1$
    while (rs.next()) {
      rows++;
      writer.write(" <ROW>\n"); //$NON-NLS-1$
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        Object value = rs.getObject(i);
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        writer.write("  <" + meta.getColumnName(i) + ">" + text + "</" + meta.getColumnName(i) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
      writer.write(" </ROW>\n"); //$NON-NLS-1$
    }
    writer.write("</ROWSET>\n"); //$NON-NLS-1$
    writer.flush();
    return rows;
  }

  private int print(ResultsFormatter formatter, ResultSet rs, OutputStream out) throws IOException {
    ResultSetFormatterWrapper wrapper = new ResultSetFormatterWrapper(rs);
    formatter.setDataProvider(wrapper);
    formatter.setEncode("UTF8"); //$NON-NLS-1$
    formatter.setOutputStream(out);
    int rows = wrapper.print();
    formatter.getOutWriter().flush();
    return rows;
  }
}
