/*
 * Checks ExceptionHandler against one listener, registered once when the class loads, that records
 * every error code it receives. It also checks that Log forwards to the implementation set.
 * Because the code list fills up across tests that run in no fixed order, each test reads only the
 * entries it added last.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ExceptionHandlerTest {
  private static final List<String> s_codes = new ArrayList<String>();

  static {
    // takes every error of code X; a dialog, which cannot open headless, would fail the test
    SQLExceptionListenerRegistry.registerListener((errorCode, title, e) -> {
      s_codes.add(errorCode);
      return "X".equals(errorCode);
    });
  }

  @Test
  public void aListenerThatHandlesTheErrorKeepsTheDialogAway() {
    SQLException e = new SQLException("ORA-00942: table or view does not exist", "42000", 942);
    // Both overloads hand the listener code X, which it handles; wasException gives back the last
    // exception handled.
    ExceptionHandler.handleException(e, "X", "T", 0, 0, 0);
    ExceptionHandler.handleException(e, "X", "T", 942);
    assertEquals("[X, X]", s_codes.subList(s_codes.size() - 2, s_codes.size()).toString());
    assertSame(e, ExceptionHandler.wasException());
  }

  @Test
  public void backgroundWarningsAreOnlyLoggedWhenAsked() {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        records.add(record);
      }

      public void flush() {
      }

      public void close() {
      }
    };
    Logger.getLogger("").addHandler(handler);
    try {
      // The listener sees both codes and handles neither, yet only the call whose last flag is
      // true logs a record.
      ExceptionHandler.handleException(new SQLException("first"), "title", true, false);
      ExceptionHandler.handleException(new SQLException("second"), "Y", true, true);
    } finally {
      // Removing the root handler in finally keeps it from catching records of later tests.
      Logger.getLogger("").removeHandler(handler);
    }
    assertEquals("[title, Y]", s_codes.subList(s_codes.size() - 2, s_codes.size()).toString());
    assertEquals(1, records.size());
    // The record is SEVERE and carries the exception's message.
    assertEquals(Level.SEVERE, records.get(0).getLevel());
    assertEquals("second", records.get(0).getMessage());
  }

  @Test
  public void logForwardsToTheImplementationSet() {
    final StringBuilder seen = new StringBuilder();
    // With no implementation set, messages are dropped without error.
    Log.log("dropped");
    Log.setLogImpl(new Log.ILog() {
      public void log(String msg) {
        seen.append("log:").append(msg);
      }

      public void status(String message) {
        seen.append("status:").append(message);
      }
    });
    try {
      Log.log("a");
      Log.status("b");
    } finally {
      Log.setLogImpl(null);
    }
    Log.status("dropped");
    // The expected text shows that log hands on its message with a line end added, while status
    // hands it on unchanged.
    assertEquals("log:a\nstatus:b", seen.toString());
  }
}
