/*
 * Finds the directory holding tnsnames files, parses their net service entries and keeps them in a
 * shared list. getTNSEntries drives the work: getTNSFileContent picks the directory through a
 * fixed search order and, only when isDirty reports a changed file, resets the shared list. The
 * recursive getTNSEntries(File) then parses the files and follows ifile includes. updateTimeStamps
 * records modification times in lastModified, so an unchanged directory is not re-read and the
 * cached entries are returned instead.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.UtilMessages;
import oracle.ide.natives.NativeHandler;
import oracle.ide.natives.registry.RegistryException;
import oracle.ide.natives.registry.RegistryKey;
import oracle.ide.natives.registry.RegistryNotAvailableException;
import oracle.ide.performance.PerformanceLogger;
import oracle.javatools.util.EnvironmentVariables;
import oracle.javatools.util.PlatformUtils;

public class TNSHelper {
    public static final String ENV_OH = "ORACLE_HOME";
    public static final String ENV_TA = "TNS_ADMIN";
    public static final String ENV_LA = "LDAP_ADMIN";

    private static final String ITEM_END = ")))";
    /**
     * Maps each matched file's path to the modification time seen at its last read; isDirty
     * compares against it.
     */
    private static HashMap<String, Long> lastModified = new HashMap<String, Long>();
    public static final String FILE_TNS =
        java.lang.System.getProperty("file.separator") + "network" +
        java.lang.System.getProperty("file.separator") + "admin" + java.lang.System.getProperty("file.separator") +
        "tnsnames.ora";

    /**
     * Shared cache of parsed entries; getTNSFileContent swaps in a fresh list when files changed,
     * and getTNSEntries refills it.
     */
    private static ArrayList<TCPTNSEntry> entries = null;

    private static Logger logger = Logger.getLogger("oracle.dbtools.raptor.utils");
    private static boolean decision = true;
    private static boolean remember = false;


    /**
     * Thrown by getTNSFileContent to say the cached entries are still current; getTNSEntries
     * catches it and returns the cache.
     */
    private static class NotDirtyException extends Exception {      
    }

    /**
     * Matches ".tnsnames" exactly and any name starting with "tnsnames.", ignoring case, which
     * covers tnsnames.ora.
     */
    private static FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            if (name.equalsIgnoreCase(".tnsnames"))
                return true;
            else if (name.toLowerCase().startsWith("tnsnames."))
                return true;
            else
                return false;
        }
    };

    private static boolean checkForTns(String path) { // true if the directory holds .tnsnames or tnsnames.* files
        logger.info(UtilMessages.getString("TNSHelper.0") + path);
        boolean returnFlag = false;

        java.io.File f = new java.io.File(path);

        if (f.exists()) {
            File[] files = f.listFiles(filter);
            if (files.length > 0)
                returnFlag = true;
        }


        return returnFlag;
    }

    private static final String NETWORK_ADMIN_PATH = File.separator + "network" + File.separator + "admin";

    /**
     * Locates the directory holding the tns file(s). Returns it if any of
     * the files changed since last read, null if no directory was found.
     * 
     * @param forceRefresh - not used
     * @return the directory to read, or null
     * @throws IOException
     * @throws NotDirtyException if none of the files changed
     */
    private static java.io.File getTNSFileContent(boolean forceRefresh) throws IOException, NotDirtyException {
        // Search order: user.home, /etc off Windows, TNS_ADMIN, driver home then ORACLE_HOME under
        // network/admin, and last the Windows registry. Each step runs only while retPath is still
        // null, so the first directory holding a tnsnames file wins.
        logger.finest("getTNSFileContent - START");
        // These read the process environment directly through System.getenv.
        String oh = System.getenv().get(ENV_OH);
        String ta = System.getenv().get(ENV_TA);
        String driverHome = System.getProperty("jdbc.driver.home");
        String home = System.getProperty("user.home");

        String retPath = null;
        java.io.File retFile = null;

        // 1. Check given user's home directory
        if (checkForTns(home))
            retPath = home;
        boolean isWindows = PlatformUtils.isWindows();

        // 2. Non-Windows - check /etc
        if (!isWindows) {
            if (retPath == null) {
                if (checkForTns("/etc"))
                    retPath = "/etc";
            }
        }

        // 3. TNS_ADMIN
        if (ta != null) {
            if (retPath == null) {
                if (checkForTns(ta))
                    retPath = ta;
            }
        }

        // 4. Look to driver home (system property jdbc.driver.home) for <driver-home>/network/admin
        if (driverHome != null) {
            if (retPath == null) {
                if (checkForTns(driverHome + NETWORK_ADMIN_PATH))
                    retPath = driverHome + NETWORK_ADMIN_PATH;
            }
        }
        // 5. ORACLE_HOME
        if (oh != null) {
            if (retPath == null) {
                if (checkForTns(oh + NETWORK_ADMIN_PATH))
                    retPath = oh + NETWORK_ADMIN_PATH;
            }
        }

        // 6. Windows - look in the registry last, for the Oracle home and TNS_ADMIN
        if (isWindows) {
            if (retPath == null) {
                String oracleHome = null;
                String tnsAdmin = null;
                try {
                    logger.info(UtilMessages.getString("TNSHelper.1"));
                    String orclKey = "SOFTWARE\\ORACLE";
 
                    String orclHomeKey = null;

                    NativeHandler nativeHandler = new NativeHandler();
                    nativeHandler.initialize();

                    // 131097 = KEY_READ access
                    RegistryKey l = NativeHandler.getRegistry().getLocalMachineKey().openKey(orclKey, 131097L);
                    
                    Iterator i = l.iterateSubKeys();
                    // Every readable subkey overwrites orclHomeKey and tnsAdmin, so the values
                    // from later subkeys win.
                    while (i.hasNext()) {                       
                      Object subKey = i.next();
                        try {
                            String subKeyPath = orclKey + "\\" + subKey.toString();
                            RegistryKey r = NativeHandler.getRegistry().getLocalMachineKey()
                                .openKey(subKeyPath, 131097L);                           
                            orclHomeKey = r.getStringValue("ORACLE_HOME_KEY");
                            logger.info(UtilMessages.getString("TNSHelper.2") + orclHomeKey);
                            tnsAdmin = r.getStringValue("TNS_ADMIN");
                            logger.info(UtilMessages.getString("TNSHelper.3") + tnsAdmin);
        
                        } catch (RegistryException ex) {
                            logger.fine("Error:" + ex.getMessage());
                        }
                    }
                    
                    if (orclHomeKey != null) {
                        RegistryKey r = NativeHandler.getRegistry().getLocalMachineKey().openKey(orclHomeKey, 131097L);
                        oracleHome = r.getStringValue("ORACLE_HOME");
                        logger.info(UtilMessages.getString("TNSHelper.4") + oracleHome);
                    }
                    
                } catch (RegistryNotAvailableException ex) {
                    Logger.getLogger(TNSHelper.class.getName()).log(Level.WARNING,
                                                                               ex.getStackTrace()[0].toString(), ex);

                    // The registry isn't essential; log and carry on.
                } catch (RegistryException ex) {
                    logger.severe("Error:" + ex.getMessage());
                }

                // A registry TNS_ADMIN takes precedence over a registry Oracle home; registry
                // paths are not checked for tnsnames files.
                if (oracleHome != null && tnsAdmin == null) // only use oh if ta not found  
                    retPath = oracleHome + NETWORK_ADMIN_PATH;

            // look for any ta setting (if not set to anything then don't use it)
            if (retPath == null && tnsAdmin != null)
                retPath = tnsAdmin;
            }
        }       

        // Order matters: the shared list is only reset after the change check passes, so
        // NotDirtyException leaves the cache intact.
        if (retPath == null) {
            return null;
        } else if (isDirty(retPath)) {
            // Create new list as will fill it again.
            entries = new ArrayList<TCPTNSEntry>(); 
            retFile = new java.io.File(retPath);
        } else
            throw new NotDirtyException();

        logger.finest("getTNSFileContent - END");
        return retFile;
    }

    /**
     * True if any matching file has no recorded time or a different one. Example: after a read
     * stores 1000 for tnsnames.ora, a save that moves the time to 2000 makes this true.
     */
    public static boolean isDirty(String inputFileName) {
        File inputFile = new java.io.File(inputFileName);
        boolean dirty = false;

        File[] files = inputFile.listFiles(filter);
        for (File f : files) {
            if (lastModified.get(f.toString()) == null || lastModified.get(f.toString()).longValue() != f.lastModified())
                dirty = true;
        }

        return dirty;
    }

    /**
     * Records the current time of every matching file in the directory, including files not parsed
     * in this pass.
     */
    public static void updateTimeStamps(String inputFileName) {
        File inputFile = new java.io.File(inputFileName);
        File[] files = inputFile.listFiles(filter);
        for (File f : files) {
            lastModified.put(f.toString(), f.lastModified());

        }
    }

    /**
     * Calls getTNSEntries each time, so a lookup can trigger a re-read; names match ignoring case
     * and the first match in sorted order wins.
     */
    public static TCPTNSEntry getEntry(String name) {
        for (TCPTNSEntry entry : getTNSEntries()) {
            if (entry.getName().equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * For a directory, parses each matching file and then records the directory's timestamps. For
     * a file, it joins lines until the parentheses balance, splits the buffer at its first "=",
     * and turns it into an entry or follows an ifile include.
     */
    private static ArrayList<TCPTNSEntry> getTNSEntries(File inputFile) throws IOException {
        logger.finest("getTNSItems - START");
        ArrayList<TCPTNSEntry> entries = new ArrayList<TCPTNSEntry>();

        if (inputFile != null && inputFile.exists() && inputFile.isDirectory()) {
            File[] files = inputFile.listFiles(filter);

            for (File f : files) {
                entries.addAll(getTNSEntries(f));
            }
            updateTimeStamps(inputFile.toString());


        } else if (inputFile != null && inputFile.exists()) {
            FileInputStream fis = null;
            BufferedReader reader = null;
            fis = new FileInputStream(inputFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            int paren = 0;
            StringBuilder sb = new StringBuilder();
            String line;
            String key;
            String value;

            while ((line = reader.readLine()) != null) {
                // A "#" after the first column cuts the rest of the line; a "#" in column zero
                // skips the whole line.
                if (line.indexOf("#") > 0)
                    line = line.substring(0, line.indexOf("#"));
                if (line.indexOf('#') == 0)
                    continue;
                // paren counts open minus close parentheses across the joined lines; only at zero
                // is the buffer treated as a whole entry.
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == '(')
                        paren++;
                    else if (line.charAt(i) == ')')
                        paren--;
                }

                sb.append(line);

                if (paren != 0)
                    continue;

                try {
                    // Example: "ORCL =" alone balances with an empty value, so the buffer is kept;
                    // the next lines "(DESCRIPTION=(ADDRESS=(HOST=h))" then ")" bring paren back
                    // to zero, giving key "ORCL". A buffer with no "=" makes substring throw, and
                    // the catch below keeps the buffer.
                    key = sb.substring(0, sb.indexOf("=")).trim();
                    value = sb.substring(sb.indexOf("=") + 1);
                    // An ifile path is tried first relative to the including file's directory,
                    // then as given; a missing target is logged and parsing goes on.
                    if (key.trim().toLowerCase().equals("ifile")) {
                        try {
                            value = value.trim();
                            String path = inputFile.getParent() + File.separator;
                            File f = new File(path + value);
                            if (!f.exists())
                                f = new File(value);
                            if (f.exists()) {
                                entries.addAll(getTNSEntries(f));
                            } else {
                                logger.severe(UtilMessages.getString("TNSHelper.5") + value);
                            }

                        } catch (Exception e) {
                            // skip an unreadable ifile
                        }
                        sb.setLength(0);
                        continue;
                    } else {
                        // Only a key free of "(" with a non-empty value becomes an entry and
                        // clears the buffer; anything else stays in the buffer, and the following
                        // lines are joined onto it.
                        if (key.indexOf('(') == -1 && key.length() > 0 && value.trim().length() > 0) {
                            TCPTNSEntry entry = new TCPTNSEntry(key, value);
                            entries.add(entry);
                            // continue for the next.
                            sb.setLength(0);
                            logger.fine(UtilMessages.getString("TNSHelper.6") + key);
                        }
                    }
                } catch (Exception e) {
                    // Absorb and continue
                }

            }
            reader.close();
            // Records times for the whole parent directory so the next isDirty check sees this
            // read.
            updateTimeStamps(inputFile.getParent());
            logger.finest("getTNSItems - END");
        }
        return entries;
    }

    /**
     * Returns the sorted entries, re-reading files only when getTNSFileContent reports a change;
     * any exception during lookup or parsing leaves the cached list as the result.
     */
    public static ArrayList<TCPTNSEntry> getTNSEntries() {
        logger.finest("getTNSEntries - START");
        PerformanceLogger.get().startTiming(TNSHelper.class.toString() + ".getTNSEntries");

        if (entries == null) {
            entries = new ArrayList<TCPTNSEntry>();
        }
        // Captured before getTNSFileContent may swap in a new list, so the catch path returns the
        // cache as it stood.
        ArrayList<TCPTNSEntry> retEntries = entries;
        try {
            File retPath = getTNSFileContent(false);
            logger.info(UtilMessages.getString("TNSHelper.7") + retPath.toString());
            if (retPath != null)
                retEntries = getTNSEntries(retPath);
        } catch (Exception ex) {
        }

        // Sorts in place by each entry's toString under the default locale's Collator, so the
        // cached list itself is re-sorted on unchanged calls.
        Collections.sort(retEntries, new Comparator() {
                 public int compare(Object o1, Object o2) {
                     TCPTNSEntry e1 = (TCPTNSEntry)o1;
                     TCPTNSEntry e2 = (TCPTNSEntry)o2;
                     Collator collator = Collator.getInstance();
                     return collator.compare(e1.toString(), e2.toString());
                 }
             });
             
        PerformanceLogger.get()
                        .stopTiming(TNSHelper.class.toString() + ".getTNSEntries", UtilMessages.getString("TNSHelper.8"));
        logger.finest("getTNSEntries - END");
              
        // copy newly read entries into the shared list rather than replacing it
        if (entries != retEntries)
            entries.addAll(retEntries);

        // After a re-read the fresh shared list holds a copy of the parsed entries, while the
        // caller gets the parsed list itself.
        return retEntries;
    }

    /**
     * Prints the environment and every entry through the logger, then exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        logger.info("OH=" + EnvironmentVariables.getVariable("ORACLE_HOME"));
        logger.info("TA=" + EnvironmentVariables.getVariable("TNS_ADMIN"));

        ArrayList<TCPTNSEntry> items = TNSHelper.getTNSEntries();

        for (TCPTNSEntry item : items) {
            logger.info(item.toString());
        }
        System.exit(0);
    }

}
