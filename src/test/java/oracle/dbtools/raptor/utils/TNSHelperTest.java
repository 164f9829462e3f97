/*
 * Points user.home at a new temporary folder before each test and restores it afterwards, so
 * TNSHelper reads only the files written here. The tests check which names are listed, from which
 * files, and when a changed file is read again.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TNSHelperTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  private String m_home;

  @Before
  public void setHome() {
    m_home = System.getProperty("user.home");
    System.setProperty("user.home", home.getRoot().getPath());
  }

  @After
  public void restoreHome() {
    System.setProperty("user.home", m_home);
  }

  private File write(String name, String text) throws Exception {
    File file = new File(home.getRoot(), name);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void entriesOfAllFilesAreListedByName() throws Exception {
    // The comment line is skipped, and the SALES entry spans three lines. The IFILE line adds
    // extra.ora from the same folder.
    write("tnsnames.ora", "# services\nSALES =\n  (DESCRIPTION = (ADDRESS = (HOST = h1)(PORT = 1521))\n"
          + "    (CONNECT_DATA = (SERVICE_NAME = sales)))\nHR = (DESCRIPTION = (ADDRESS = (HOST = h2)))\n"
          + "IFILE = extra.ora\n");
    write("extra.ora", "DEV = (DESCRIPTION = (ADDRESS = (HOST = h3)))\n");
    // Entries from both files are listed sorted by name, whatever their order in the files.
    assertEquals("[DEV, HR, SALES]", TNSHelper.getTNSEntries().toString());
    // Lower-case "hr" finds HR, and the descriptor keeps the space after "=".
    assertEquals(" (DESCRIPTION = (ADDRESS = (HOST = h2)))", TNSHelper.getEntry("hr").getDescriptor());
  }

  @Test
  public void filesAreReadAgainOnlyWhenTheirTimestampChanges() throws Exception {
    File file = write(".tnsnames", "A = (DESCRIPTION = (ADDRESS = (HOST = h1)))\n");
    assertEquals("[A]", TNSHelper.getTNSEntries().toString());
    long read = file.lastModified();
    write(".tnsnames", "B = (DESCRIPTION = (ADDRESS = (HOST = h1)))\n");
    // The content changed but the timestamp is restored, so the old entry A is still listed.
    file.setLastModified(read);
    assertEquals("[A]", TNSHelper.getTNSEntries().toString());
    // Any change of timestamp, even to an earlier time, makes the file be read again.
    file.setLastModified(read - 10000);
    assertEquals("[B]", TNSHelper.getTNSEntries().toString());
  }
}
