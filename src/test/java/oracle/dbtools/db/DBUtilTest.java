/*
 * Checks DBUtil's bind-name scanning, identifier quoting and syntax-error offsets, and
 * NamedConnectionResolver's per-thread lock on a connection. The two database tests each open
 * their own named in-memory HSQLDB database in Oracle syntax mode, so they share no tables.
 */
package oracle.dbtools.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import org.junit.Test;

public class DBUtilTest {
  @Test
  public void getBindsListsPlaceholdersOutsideQuotesAndComments() {
    // The bind names here are :a, :b_1, :a again and :#. ':q' is inside a string and "x:y" is
    // inside a quoted name. :c follows a line comment and :d is in a block comment. The colon of
    // := is an assignment, not a bind.
    String sql = "select :a, ':q', \"x:y\" -- :c\n, :b_1 /* :d */ from t where v := :a and w = :#";
    // With true, every occurrence is listed in order, so "a" comes twice; with false, repeats are
    // dropped and each name keeps its first position.
    assertEquals(Arrays.asList("a", "b_1", "a", "#"), DBUtil.getBinds(sql, true));
    assertEquals(Arrays.asList("a", "b_1", "#"), DBUtil.getBinds(sql, false));
  }

  @Test
  public void enquoteQuotesOnlyNamesThatNeedIt() {
    assertEquals("EMP_1$#", DBUtil.enquote("EMP_1$#"));
    // Letters, digits, _, $ and # pass unquoted, and lower case alone does not force quotes; a
    // leading digit or a space does.
    assertEquals("emp", DBUtil.enquote("emp"));
    assertEquals("\"1EMP\"", DBUtil.enquote("1EMP"));
    assertEquals("\"MY EMP\"", DBUtil.enquote("MY EMP"));
  }

  @Test
  public void getErrorOffsetFindsTheUnexpectedToken() throws Exception {
    Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:dbutil;sql.syntax_ora=true", "SA", "");
    conn.createStatement().execute("create table employee (x number)");
    DBUtil util = DBUtil.getInstance();
    // The offset is the 0-based index of the token that cannot be parsed: "select * from employee
    // e " is 25 characters, so the stray y starts at 25.
    assertEquals(25, util.getErrorOffset(conn, "select * from employee e y"));
    // Each line end counts as one character: 9 + 14 + " x " (3) puts y at 26.
    assertEquals(26, util.getErrorOffset(conn, "select *\nfrom employee\n x y"));
    assertEquals(-1, util.getErrorOffset(conn, "select * from employee"));
    // -1 covers both a valid statement and an error that is not about syntax, such as a missing
    // table.
    assertEquals(-1, util.getErrorOffset(conn, "select * from nosuch"));
  }

  @Test
  public void resolverLendsAConnectionToOneRunnerAtATime() throws Exception {
    final NamedConnectionResolver resolver = new NamedConnectionResolver();
    // An unknown name gives empty info rather than null.
    assertTrue(resolver.getConnectionInfo("unknown").isEmpty());
    final Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:resolver", "SA", "");
    assertTrue(resolver.lock(conn));
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      // The executor's single thread asks for the lock that the test thread holds and is refused.
      assertFalse(other.submit(() -> resolver.lock(conn)).get());
      resolver.unlock(conn);
      assertTrue(other.submit(() -> resolver.lock(conn)).get());
      // Once the other thread has the lock, the test thread is refused too, so the lock belongs to
      // whichever thread took it last.
      assertFalse(resolver.lock(conn));
    } finally {
      // Shutting down ends the executor's worker thread.
      other.shutdown();
    }
  }
}
