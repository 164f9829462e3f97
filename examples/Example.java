/*
 * Registers a connection under the name "example", runs each row of a small script through a SQL
 * command that shares one context and output stream, then queries the filled table again and
 * writes it as CSV to the file named by args[0].
 */
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.NamedConnectionResolver;
import oracle.dbtools.raptor.format.CSVFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.scriptrunner.SQL;
import oracle.dbtools.raptor.scriptrunner.SQLCommand;
import oracle.dbtools.raptor.scriptrunner.ScriptRunnerContext;

/**
 * Does a script engine's part on the stand-in database (HSQLDB in memory): runs a few statements
 * through the SQL command, then exports a query to the CSV file named by the first argument.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Properties info = new Properties();
    info.setProperty("url", "jdbc:hsqldb:mem:example;sql.syntax_ora=true");
    info.setProperty("user", "SA");
    info.setProperty("password", "");
    NamedConnectionResolver resolver = DBUtil.getConnectionResolver();
    resolver.addConnection("example", info);
    // The resolver opens this connection on first use with auto-commit off, so the script's commit
    // row is what ends its transaction.
    Connection conn = resolver.getConnection("example");

    ScriptRunnerContext context = new ScriptRunnerContext();
    context.setBaseConnection(conn);
    BufferedOutputStream out = new BufferedOutputStream(System.out);
    // statement id, results type, text
    String[][] script = {
      { "1", null, "create table emp (id number(10), name varchar2(20))" },
      { "48", "2", "insert into emp select 1, 'Ann' from dual union all select 2, 'Bob' from dual" },
      { "21", "0", "commit" },
      { "3", "1", "select id, name from emp order by id" },
    };
    for (int line = 0; line < script.length; line++) {
      String[] stmt = script[line];
      // The text serves as both the statement and its original, and the array index becomes the
      // 0-based start line.
      SQL sql = new SQL(new SQLCommand(stmt[2], stmt[2], stmt[0], stmt[1], line), out);
      sql.setScriptRunnerContext(context);
      sql.setConn(conn);
      sql.run();
    }
    // Pushes the buffered runner output to System.out before the export message prints.
    out.flush();

    PreparedStatement query = conn.prepareStatement("select id, name from emp order by id");
    CSVFormatter csv = new CSVFormatter();
    csv.setDataProvider(new ResultSetFormatterWrapper(query.executeQuery()));
    // Must precede setOutputStream, which builds the writer in this encoding.
    csv.setEncode("UTF-8");
    // The file closes once print has written every row, even if printing fails.
    try (FileOutputStream file = new FileOutputStream(args[0])) {
      csv.setOutputStream(file);
      csv.print();
    }
    System.out.println("exported to " + args[0]);
  }
}
