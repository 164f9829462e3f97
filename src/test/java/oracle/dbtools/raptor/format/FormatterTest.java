/*
 * Exports the same two-row emp table through each ResultsFormatter and compares the resulting
 * text, workbook or file. createData fills a shared in-memory database once for the class. query
 * opens a new ResultSet for each export, because a wrapper reads its rows through to the end.
 * export wires a formatter in the order data provider, encoding, output stream, then print, and
 * decodes the bytes as UTF-8 to match the encoding it set.
 */
package oracle.dbtools.raptor.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Log;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormatterTest {
  private static Connection conn;

  @BeforeClass
  public static void createData() throws Exception {
    conn = DriverManager.getConnection("jdbc:hsqldb:mem:formatter;sql.syntax_ora=true", "SA", "");
    conn.createStatement().execute("create table emp (id number(10), name varchar2(20), note varchar2(20))");
    // Row 1 has double quotes in its note and row 2 has an apostrophe in its name and a null note,
    // so each format's escaping and empty values show up.
    conn.createStatement().execute("insert into emp values (1, 'Ann', 'say \"hi\"')");
    conn.createStatement().execute("insert into emp values (2, 'O''Brien', null)");
  }

  private static ResultSet query() throws Exception {
    // The order by keeps the rows in a fixed order for the exact-text assertions.
    return conn.createStatement().executeQuery("select id, name, note from emp order by id");
  }

  private static String export(ResultsFormatter formatter) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    formatter.setDataProvider(new ResultSetFormatterWrapper(query()));
    formatter.setEncode("UTF-8");
    formatter.setOutputStream(out);
    formatter.print();
    return out.toString("UTF-8");
  }

  @Test
  public void csvQuotesEveryFieldAndTakesTheDelimiter() throws Exception {
    // Every field, header included, is in double quotes, and an inner quote is doubled. A null
    // becomes an empty quoted field.
    assertEquals("\"ID\",\"NAME\",\"NOTE\"\n\"1\",\"Ann\",\"say \"\"hi\"\"\"\n\"2\",\"O'Brien\",\"\"\n",
                 export(new CSVFormatter()));
    // The delimiter is static, so the finally block restores it; otherwise a later CSV test in the
    // same run would see ";".
    CSVFormatter.setDelimiter(";");
    try {
      assertEquals("\"ID\";\"NAME\";\"NOTE\"\n\"1\";\"Ann\";\"say \"\"hi\"\"\"\n\"2\";\"O'Brien\";\"\"\n",
                   export(new CSVFormatter()));
    } finally {
      CSVFormatter.setDelimiter(CSVFormatter.DEFAULT_DELIMITER);
    }
  }

  @Test
  public void textSeparatesFieldsByTabs() throws Exception {
    // The quoting is the same as for CSV, with a tab in place of the comma.
    assertEquals("\"ID\"\t\"NAME\"\t\"NOTE\"\n\"1\"\t\"Ann\"\t\"say \"\"hi\"\"\"\n\"2\"\t\"O'Brien\"\t\"\"\n",
                 export(new TxtFormatter()));
  }

  @Test
  public void htmlWritesAHeaderCellPerColumnAndEscapes() throws Exception {
    String html = export(new HTMLFormatter());
    assertTrue(html.contains("charset=UTF-8"));
    // split with -1 keeps trailing empty pieces, so the number of pieces minus one is the number
    // of occurrences: 3 header cells, and 2 data rows for "\t<tr>".
    assertEquals(3, html.split("<th>", -1).length - 1);
    assertEquals(2, html.split("\t<tr>", -1).length - 1);
    // Double quotes and apostrophes become entities, and a null cell becomes &nbsp;.
    assertTrue(html.contains("<td>say &quot;hi&quot;</td>"));
    assertTrue(html.contains("<td>O&#39;Brien</td>"));
    assertTrue(html.contains("<td>&nbsp;</td>"));
    assertTrue(html.endsWith("--></body></html>"));
  }

  @Test
  public void insertWritesAStatementPerRow() throws Exception {
    InsertFormatter insert = new InsertFormatter();
    insert.setTableName("EMP");
    // Numbers are unquoted, text is single-quoted with its apostrophe doubled, a null is written
    // as null, and double quotes pass unchanged.
    assertEquals("REM INSERTING into EMP\n"
                 + "Insert into EMP (ID,NAME,NOTE) values (1,'Ann','say \"hi\"');\n"
                 + "Insert into EMP (ID,NAME,NOTE) values (2,'O''Brien',null);\n", export(insert));
  }

  @Test
  public void insertBuffersWithoutAnOutputAndWritesATypedNameAsTheDatabaseReadsIt() throws Exception {
    InsertFormatter insert = new InsertFormatter();
    insert.setTableName("emp");
    insert.setDataProvider(new ResultSetFormatterWrapper(query()));
    // With no output stream set, print keeps the text for getString.
    insert.print();
    assertTrue(insert.getString().startsWith("REM INSERTING into emp\n"
                                             + "Insert into emp (ID,NAME,NOTE) values (1,'Ann',"));
    String dated = "date '2020-03-06' as d", stamped = "timestamp '2024-02-29 18:05:09.500001' as hired";
    // The date column D appears twice around the timestamp, so a conversion must not carry from
    // one column to the next.
    insert.setDataProvider(new ResultSetFormatterWrapper(conn.prepareStatement(
        "select " + dated + ", " + stamped + ", " + dated + " from emp where id = 1").executeQuery()));
    insert.print();
    // A date is written as to_date with a DD-MON-RR mask. A timestamp is written as to_timestamp
    // on a 12-hour clock with AM/PM, with its fraction padded to nine digits (500001 becomes
    // 500001000).
    assertTrue(insert.getString(), insert.getString().endsWith("Insert into emp (D,HIRED,D) values (to_date('06-Mar-20','DD-MON-RR'),"
        + "to_timestamp('29-Feb-24 06.05.09.500001000 PM','DD-MON-RR HH.MI.SSXFF AM'),to_date('06-Mar-20','DD-MON-RR'));\n"));
    insert.setDataProvider(new ResultSetFormatterWrapper(conn.prepareStatement(
        "select " + stamped + " from emp where id = 1").executeQuery()));
    insert.print();
    assertTrue(insert.getString(), insert.getString().endsWith(" (HIRED) values "
        + "(to_timestamp('29-Feb-24 06.05.09.500001000 PM','DD-MON-RR HH.MI.SSXFF AM'));\n"));
    // A schema-qualified name is written as given.
    insert.setTableName("hr.emp");
    insert.setDataProvider(new ResultSetFormatterWrapper(query()));
    insert.print();
    assertTrue(insert.getString().startsWith("REM INSERTING into hr.emp\nInsert into hr.emp (ID"));
  }

  @Test
  public void sqlplusPadsEachValueToItsColumn() throws Exception {
    // Each value is padded with spaces to its column's width, so row 2's null note becomes only
    // spaces.
    assertEquals("  |    |    |\n-------------\n1  Ann  say \"hi\" \n2  O'Brien      \n",
                 export(new SQLPLUSFormatter()));
  }

  @Test
  public void excelWritesAWorkbookWithNumericCells() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExcelFormatter excel = new ExcelFormatter();
    excel.setDataProvider(new ResultSetFormatterWrapper(query()));
    excel.setOutputStream(out);
    excel.print();
    HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    // The sheet name comes from the message bundle, so this assertion follows the user's language.
    assertEquals(UtilMessages.getString("ExcelFormatter.0"), workbook.getSheetName(0));
    HSSFSheet sheet = workbook.getSheetAt(0);
    HSSFRow header = sheet.getRow(0);
    assertEquals("ID", header.getCell((short) 0).getStringCellValue());
    assertEquals("NOTE", header.getCell((short) 2).getStringCellValue());
    // Row 0 is the header and rows 1 and 2 hold the data; the id is stored as a numeric cell, and
    // no row 3 exists.
    assertEquals(2.0, sheet.getRow(2).getCell((short) 0).getNumericCellValue(), 0);
    assertEquals("O'Brien", sheet.getRow(2).getCell((short) 1).getStringCellValue());
    assertNull(sheet.getRow(3));
  }

  @Test
  public void interruptedExportStopsAtTheNextRowAndStillEnds() throws Exception {
    HTMLFormatter html = new HTMLFormatter();
    // Interrupting before print gives a page with no data rows that still closes its body and html
    // tags.
    html.interrupt();
    String page = export(html);
    assertEquals(0, page.split("\t<tr>", -1).length - 1);
    assertTrue(page.endsWith("</body></html>"));
  }

  @Test
  public void printWithDialogWritesTheFileInTheBackgroundWithProgress() throws Exception {
    final List<String> statuses = new ArrayList<String>();
    // Collects the status texts; setLogImpl(null) in the finally block keeps this logger out of
    // other tests.
    Log.setLogImpl(new Log.ILog() {
      public void log(String msg) {
      }

      public void status(String message) {
        statuses.add(message);
      }
    });
    File file = File.createTempFile("emp", ".csv");
    try {
      CSVFormatter csv = new CSVFormatter();
      csv.setDataProvider(new ResultSetFormatterWrapper(query()));
      csv.setEncode("UTF-8");
      csv.setOutputStream(new java.io.FileOutputStream(file));
      // The line count just after relies on printWithDialog having finished writing the file when
      // it returns.
      csv.printWithDialog();
      // 3 lines: the header and two rows.
      assertEquals(3, Files.readAllLines(file.toPath()).size());
      // The second status is the bundle's row-count text followed by the count 2.
      assertEquals(UtilMessages.getString("ResultSetFormatterWrapper.0") + 2, statuses.get(1));
    } finally {
      Log.setLogImpl(null);
      file.delete();
    }
  }

  @Test
  public void registryHandsOutAFreshFormatterByType() {
    // Six types are registered; each lookup gives a new instance, and an unknown type gives null.
    assertEquals(6, FormatRegistry.getTypes().size());
    assertTrue(FormatRegistry.getFormatter("INSERT") instanceof InsertFormatter);
    assertTrue(FormatRegistry.getFormatter("XLS") instanceof ExcelFormatter);
    assertNotSame(FormatRegistry.getFormatter("CSV"), FormatRegistry.getFormatter("CSV"));
    assertNull(FormatRegistry.getFormatter("PDF"));
  }
}
