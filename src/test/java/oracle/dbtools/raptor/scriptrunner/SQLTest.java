package oracle.dbtools.raptor.scriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;

import org.junit.Before;
import org.junit.Test;

public class SQLTest {
  /**
   * The counter is static because JUnit makes a new instance for each test; the pre-increment
   * names the first database sqltest1.
   */
  private static int s_databases = 0;
  private Connection conn;
  private ScriptRunnerContext context;

  @Before
  public void createData() throws Exception {
    String name = "sqltest" + ++s_databases;
    Properties info = new Properties();
    info.setProperty("url", "jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true");
    info.setProperty("user", "SA");
    info.setProperty("password", "");
    DBUtil.getConnectionResolver().addConnection(name, info);
    conn = DBUtil.getConnectionResolver().getConnection(name);
    conn.createStatement().execute("create table emp (id number(10), name varchar2(20))");
    conn.createStatement().execute("insert into emp values (1, 'Ann')");
    conn.createStatement().execute("insert into emp values (2, 'Bob')");
    // The commit makes the two rows survive the rollbacks that some tests run.
    conn.commit();
    context = new ScriptRunnerContext();
    context.setBaseConnection(conn);
  }

  private String run(SQLCommand cmd) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BufferedOutputStream out = new BufferedOutputStream(bytes);
    SQL sql = new SQL(cmd, out);
    sql.setScriptRunnerContext(context);
    sql.setConn(conn);
    sql.start();
    // Joining first ensures the command has finished writing before the flush.
    sql.join();
    out.flush();
    return bytes.toString("UTF-8");
  }

  private String run(String stmtId, String resultsType, String text) throws Exception {
    return run(new SQLCommand(text, text, stmtId, resultsType, 0));
  }

  private int count() throws Exception {
    ResultSet rs = conn.createStatement().executeQuery("select count(*) from emp");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void ddlReportsItsFirstWords() throws Exception {
    // A DDL statement reports its leading words plus "succeeded."; feedback -2 turns this off.
    assertEquals("create table succeeded.\n", run("1", null, "create table t (x number)"));
    context.setFeedback(-2);
    assertEquals("", run("1", null, "create table u (x number)"));
  }

  @Test
  public void dmlReportsTheRowsItChanged() throws Exception {
    // 2 copied rows plus 1 from dual make 3 inserted; the update then touches all 5 rows.
    assertEquals("3 rows inserted\n", run("48", "2", "insert into emp select id + 10, name from emp union all select 9, 'Cy' from dual"));
    assertEquals("5 rows updated\n", run("88", "2", "update emp set name = upper(name)"));
    context.setFeedback(4);
    // This deletes ids 11 and 12, two rows, which is below the feedback threshold of 4, so nothing
    // is printed; ids 1, 2 and 9 remain.
    assertEquals("", run("31", "2", "delete from emp where id > 10"));
    assertEquals(3, count());
    context.setFeedback(-2);
    assertEquals("", run("88", "2", "update emp set name = lower(name)"));
  }

  @Test
  public void queryPrintsItsRowsAndCount() throws Exception {
    // By default the rows are followed by a blank line and the row count.
    assertEquals("  |    |\n--------\n1  Ann  \n2  Bob  \n\n2 rows selected\n\n",
                 run("3", "1", "select id, name from emp order by id"));
    context.setFeedback(3);
    // With feedback 3, the 2 selected rows fall below the threshold and the count line is left
    // out.
    assertEquals("  |    |\n--------\n1  Ann  \n2  Bob  \n", run("3", "1", "select id, name from emp order by id"));
    context.setOutputSupressed(true);
    context.setFeedback(-1);
    // Suppressed output hides the rows but keeps the count.
    assertEquals("\n2 rows selected\n\n", run("3", "1", "select id, name from emp order by id"));
  }

  @Test
  public void queryHintsChooseTheLayout() throws Exception {
    // A comment hint after select chooses the layout: csv, html, xml or INSERT statements.
    assertTrue(run("3", "1", "select /*csv*/ id, name from emp order by id").startsWith("\"ID\",\"NAME\"\n\"1\",\"Ann\"\n"));
    assertTrue(run("3", "1", "select /*html*/ id, name from emp").contains("\t<th>NAME</th>"));
    assertTrue(run("3", "1", "select /*xml*/ id, name from emp order by id")
               .contains("<ROWSET>\n <ROW>\n  <ID>1</ID>\n  <NAME>Ann</NAME>\n </ROW>\n"));
    String insert = run("3", "1", "select /*INSERT*/ id, name from emp order by id");
    assertTrue(insert.startsWith("REM INSERTING into emp\nInsert into emp (ID,NAME) values (1,'Ann');\n"));
    conn.createStatement().execute("delete from emp where id = 1");
    // Running the second line of the INSERT output restores the deleted row, so the generated
    // statement runs as is.
    conn.createStatement().execute(insert.split("\n")[1].replace(";", ""));
    assertEquals(2, count());
    assertTrue(insert, insert.endsWith("\n2 rows selected\n\n"));
  }

  @Test
  public void bindsComeFromTheScriptVariablesOrTheCommand() throws Exception {
    // Binds are looked up by name in the context's variable map, each with its declared type.
    context.getVarMap().put("id", new Bind("NUMBER", "2"));
    assertTrue(run("3", "1", "select name from emp where id = :id").contains("Bob"));
    context.getVarMap().put("n", new Bind("VARCHAR2(20)", "Ann"));
    context.getVarMap().put("c", new Bind("CLOB", "Bob"));
    assertTrue(run("3", "1", "select id from emp where name in (:n, cast(:c as varchar(20)))").contains("\n2 rows selected"));
    // An undeclared bind is reported by name.
    assertEquals("Bind variable \"nosuch\" is not declared.\n", run("3", "1", "select name from emp where id = :nosuch"));
    context.getVarMap().put("lim", new Bind("NUMBER", "1.5"));
    // Only id 1 is below 1.5, so one row is updated.
    assertEquals("1 rows updated\n", run("88", "2", "update emp set name = :n where id < cast(:lim as number(3,1))"));
    assertTrue(run("88", "2", "update emp set name = :nosuch").startsWith("Bind variable \"nosuch\" is not declared.\n"));
    SQLCommand cmd = new SQLCommand("update emp set name = :x where id = :y", "", "88", "2", 0);
    // Values set on the command fill the binds in order: "Al" for :x and 1 for :y.
    cmd.setBinds(Arrays.asList("Al", 1));
    assertEquals("1 rows updated\n", run(cmd));
    assertTrue(run("3", "1", "select name from emp where id = 1").contains("Al"));
  }

  @Test
  public void commitAndRollbackEndTheTransaction() throws Exception {
    run("48", "2", "insert into emp values (3, 'Cy')");
    assertEquals("Commit complete.\n", run("21", "0", "commit"));
    run("48", "2", "insert into emp values (4, 'Di')");
    assertEquals("Rollback complete.\n", run("68", "0", "rollback"));
    // The rollback undoes only the second insert, leaving 3 rows.
    assertEquals(3, count());
    // With results type 3 the grant's leading words are reported, after a space.
    assertEquals(" grant select on succeeded.\n", run("3", "3", "grant select on emp to public"));
  }

  @Test
  public void errorsAreReportedWithTheirPlace() throws Exception {
    String report = run(new SQLCommand("select *\nfrom emp x y", "select *\nfrom emp x y", "3", "1", 4));
    assertTrue(report, report.startsWith("Error at line 5 of the script, in the statement:\nselect *\nfrom emp x y\n"
                                         + "Error at line 6, column 11:\nSQL error: unexpected token: Y"));
    // The context keeps an error flag and the report without its last line end.
    assertEquals(Boolean.TRUE, context.getProperty("sqldev.error"));
    assertEquals(report, context.getProperty("sqldev.last.err.message") + "\n");
    report = run(new SQLCommand("\nselec id from emp", "\nselec id from emp", "3", "1", 9));
    assertTrue(report, report.startsWith("Error at line 10 of the script, in the statement:\n\nselec id from emp\n"
                                         + "Error at line 11, column 0:\n"));
    // A missing table is not a syntax error, so there is an "Error report:" instead of a line and
    // column, and nothing exits.
    report = run("3", "1", "select * from nosuch");
    assertTrue(report, report.startsWith("Error at line 1 of the script, in the statement:\nselect * from nosuch\n"
                                         + "Error report:\nSQL error: user lacks privilege or object not found: NOSUCH"));
    assertFalse(context.isExited());
  }

  @Test
  public void wheneverSqlErrorRollsBackOrCommitsAndExits() throws Exception {
    // On an error, the uncommitted insert is rolled back and the context is marked as exited.
    context.setSqlError(SQLCommandRunner.EXIT + SQLCommandRunner.ACTIONROLLBACK);
    run("48", "2", "insert into emp values (3, 'Cy')");
    assertTrue(run("3", "1", "select * from nosuch").endsWith("\nChanges rolled back after the error.\n"));
    assertTrue(context.isExited());
    assertEquals(2, count());
    context.setSqlError(SQLCommandRunner.EXIT + SQLCommandRunner.ACTIONCOMMIT);
    run("48", "2", "insert into emp values (3, 'Cy')");
    assertTrue(run("3", "1", "select * from nosuch").endsWith("\nChanges committed after the error.\n"));
    // The commit made the insert permanent, so this rollback leaves 3 rows.
    conn.rollback();
    assertEquals(3, count());
  }

  @Test
  public void aConnectionNameRunsTheCommandsOnItsConnectionOrIsReported() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BufferedOutputStream out = new BufferedOutputStream(bytes);
    // This command is never started; setConnName alone is under test.
    SQL sql = new SQL(new SQLCommand("select 1 from dual", "", "3", "1", 0), out);
    sql.setScriptRunnerContext(context);
    sql.setConn(conn);
    String name = sql.getConnName();
    // An unknown name prints an error to the stream and keeps the previous name and connection.
    sql.setConnName("nosuch");
    out.flush();
    assertTrue(bytes.toString("UTF-8"), bytes.toString("UTF-8").startsWith("Error: "));
    assertEquals(name, sql.getConnName());
    assertSame(conn, sql.getConn());
  }

  @Test
  public void oerrExplainsKnownErrorCodesOnly() throws Exception {
    // A known code gives its text after a line end; a message with no code and an unknown code
    // both throw.
    assertTrue(new Oerr().oerr("ORA-00942: table or view does not exist").startsWith("\nCause: "));
    for (String message : new String[] { "no code here", "ORA-99999: unknown" }) {
      try {
        new Oerr().oerr(message);
        fail(message);
      } catch (OerrException e) {
      }
    }
  }
}
