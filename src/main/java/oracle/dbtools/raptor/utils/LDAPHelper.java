/*
 * Finds LDAP directory servers and the Oracle database services they publish. getLDAPServers
 * locates a directory of .ldap or ldap.* files through a fixed search order and reads the
 * DIRECTORY_SERVERS lists from them. getLDAPContexts and getOrclServiceEntries take one
 * "host:port" server string and query it over JNDI. getOrclServiceEntries also fills a shared
 * static map that getEntry reads afterwards, so a service search must run before any lookup by
 * name.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.ide.natives.NativeHandler;
import oracle.ide.natives.registry.RegistryException;
import oracle.ide.natives.registry.RegistryNotAvailableException;
import oracle.javatools.util.EnvironmentVariables;
import oracle.javatools.util.PlatformUtils;

public class LDAPHelper {
    private static final String NETWORK_ADMIN_PATH =
        File.separator + "network" + File.separator + "admin";
    private static final String LDAP_ADMIN_PATH =
        File.separator + "ldap" + File.separator + "admin";

    /**
     * Matches ".ldap" exactly and any name starting with "ldap.", ignoring case; used both to spot
     * candidate directories and to pick the files to read in them.
     */
    private static FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            if (name.equalsIgnoreCase(".ldap"))
                return true;
            else if (name.toLowerCase().startsWith("ldap."))
                return true;
            else
                return false;
        }
    };

    /**
     * Matches entries of any of the three Oracle service classes; the objectClass=* term matches
     * every entry, so only the first term narrows the search.
     */
    private static final String LDAP_DB_FILTER =
        "(&(|(objectClass=orclNetService)(objectClass=orclService)(objectClass=orclDBServer))(objectClass=*))";
    private static final String LDAP_CONTEXT_FILTER =
        "(objectClass=orclContext)";
    
    /**
     * Filled only by getOrclServiceEntries and keyed by cn; it stays null until that method gets
     * an answer from a server.
     */
    private static Map<String, TCPTNSEntry> dbServices = null;
    private static Map<String, String> context = null;
    
    
    /**
     * Connects to the server with simple authentication and no credentials in the environment,
     * searches the whole subtree under searchBase, and returns the cn of each service found. Each
     * hit is also stored as a TCPTNSEntry built from cn and orclnetdescstring, so getEntry can
     * find it later.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getOrclServiceEntries(String hostAndPort, String searchBase) throws Exception {
        DirContext context;
        ArrayList<String> entries = new ArrayList<String>();
        
        try {
            Hashtable env = new Hashtable();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            String host = stripLdapHost(hostAndPort);
            String port = stripLdapPort(hostAndPort);

            String ldapURL = "ldap://" + host + ":" + port;
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapURL);
            context = new InitialDirContext(env);
            
            String[] attrIDs = { "cn", "orclsid", "orcldbglobalname", "orclnetdescstring" };
            
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(attrIDs);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            NamingEnumeration<SearchResult> answer = context.search(searchBase, LDAP_DB_FILTER, searchControls);
            
            if ( answer != null ) {
                SearchResult result;
                // A fresh map replaces the previous search's results; a cn seen twice keeps its
                // last entry here but appears twice in the returned list.
                dbServices = new HashMap<String, TCPTNSEntry>();
                while ( answer.hasMoreElements() ) {
                    result = answer.nextElement();
                    Attribute cn = result.getAttributes().get("cn");
                    TCPTNSEntry entry;
                    Attribute netDesc = result.getAttributes().get("orclnetdescstring");
                    entry = new TCPTNSEntry(cn.get().toString(), netDesc.get().toString());
                    dbServices.put(cn.get().toString(), entry);
                    entries.add(cn.get().toString());
                }
            }
        } catch (NamingException ex) {
            // Only the message survives; the NamingException type and cause are not carried into
            // the new Exception.
            throw new Exception(ex.getMessage());
        }
        
        return entries;
    }
    
    /**
     * Connects as getOrclServiceEntries does and returns the distinguished name of each
     * orclContext entry in the subtree; the same NamingException handling applies.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getLDAPContexts(String hostAndPort) throws Exception {
        DirContext context;
        ArrayList<String> contexts = new ArrayList<String>();
        
        try {
            Hashtable env = new Hashtable();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            String host = stripLdapHost(hostAndPort);
            String port = stripLdapPort(hostAndPort);

            String ldapURL = "ldap://" + host + ":" + port;
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapURL);
            context = new InitialDirContext(env);
            
            String[] attrIDs = { "cn", "DN" };
            
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(attrIDs);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            // The search base is the initial context's own name, so the search starts at the
            // server's root as JNDI sees it.
            NamingEnumeration<SearchResult> answer = 
                context.search(context.getNameInNamespace(), LDAP_CONTEXT_FILTER, searchControls);
            
            if ( answer != null ) {
                SearchResult result;
                while ( answer.hasMoreElements() ) {
                    result = answer.nextElement();
                    String dn = result.getNameInNamespace(); 
                    if ( dn != null )
                        contexts.add(dn);
                }
            }
        } catch (NamingException ex) {
            throw new Exception(ex.getMessage());
        }
        
        return contexts;
    }
    
    /**
     * Returns null when the lookup or reading throws anything, so callers must handle null as well
     * as an empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getLDAPServers() {
        ArrayList<String> entries = null;
        
        try {
            File ldapFile = getLDAPFile();
            if ( ldapFile != null )
                entries = getLDAPServerEntries(ldapFile);
        } catch (Exception ex) {
        }
        
        return entries;
    }
    
    /**
     * Tries each location in order and keeps the first one whose directory holds a matching file:
     * user.home, then /etc off Windows, LDAP_ADMIN, driver home and then ORACLE_HOME under
     * ldap/admin, TNS_ADMIN, driver home and then ORACLE_HOME under network/admin, and finally the
     * Windows registry. Every later step is guarded by retPath == null, so an earlier hit is never
     * replaced.
     */
    @SuppressWarnings("unchecked")
    private static File getLDAPFile() {
        String oh = EnvironmentVariables.getVariable("ORACLE_HOME");
        String la = EnvironmentVariables.getVariable("LDAP_ADMIN");
        String ta = EnvironmentVariables.getVariable("TNS_ADMIN");
        String driverHome = System.getProperty("jdbc.driver.home");
        String home = System.getProperty("user.home");
        
        String retPath = null;
        java.io.File retFile = null;
        
        // 1. Check given user's home directory,
        if ( checkForLDAP(home) )
            retPath = home;
        
        // 2. Non-Windows - check /etc
        boolean isWindows = PlatformUtils.isWindows();
        if ( !isWindows ) {
            if ( retPath == null ) {
                if ( checkForLDAP("/etc") )
                    retPath = "/etc";
            }
        }
        
        // 3. LDAP_ADMIN
        if (la != null) {
                if ( retPath == null ) {
                    if ( checkForLDAP(la) )
                        retPath = la;
                }
        }

        // 4a. Look to driver home for <driver-home>/ldap/admin
        if ( driverHome != null ) {
            if ( retPath == null ) {
                if ( checkForLDAP(driverHome + LDAP_ADMIN_PATH) )
                    retPath = driverHome + LDAP_ADMIN_PATH;
            }
        }
        
        // 4b. Look to OracleHome for <ohome-root>/ldap/admin
        if( oh != null ) {
            if ( retPath == null ) {
                if ( checkForLDAP(oh + LDAP_ADMIN_PATH) )
                    retPath = oh + LDAP_ADMIN_PATH;
            }
        }
        
        // 5. TNS_ADMIN
        if ( ta != null ) {
            if ( retPath == null ) {
                if ( checkForLDAP(ta) ) {
                    retPath = ta;
                }
            }
        }
        
        // 6a. Look to driver home for <driver-home>/network/admin
        if ( driverHome != null ) {
            if ( retPath == null ) {
                if ( checkForLDAP(driverHome + NETWORK_ADMIN_PATH) )
                    retPath = driverHome + NETWORK_ADMIN_PATH;
            }
        }
        
        // 6b. Look to OracleHome for <ohome-root>/network/admin
        if( oh != null ) {
            if ( retPath == null ) {
                if ( checkForLDAP(oh + NETWORK_ADMIN_PATH) )
                    retPath = oh + NETWORK_ADMIN_PATH;
            }
        }

        
        // 7. Windows - look in the registry for the Oracle home
        if ( isWindows ) {
            if ( retPath == null ) {
                String oracleHome = null;
                try {
                    // Each subkey read overwrites orclHomeKey, so the last subkey under
                    // SOFTWARE\ORACLE that has the value wins; a subkey that throws
                    // RegistryException is skipped.
                    String orclKey = "SOFTWARE\\ORACLE";
                    String orclHomeKey = null;
                    
                    NativeHandler nativeHandler = new NativeHandler();
                    nativeHandler.initialize();
                    
                    // 131097 = KEY_READ access
                    Iterator i = NativeHandler.getRegistry().getLocalMachineKey().openKey(orclKey, 131097L)
                                                   .iterateSubKeys();
                    while (i.hasNext()) {
                        Object subKey = i.next();

                        try { 
                            String subKeyPath = orclKey + "\\" + subKey.toString();
                            orclHomeKey = NativeHandler.getRegistry().getLocalMachineKey()
                                .openKey(subKeyPath, 131097L).getStringValue("ORACLE_HOME_KEY");
                        } catch (RegistryException ex) {
                        }
                    }
                    
                    // orclHomeKey holds a key path that is opened again to read that home's
                    // ORACLE_HOME value.
                    if(orclHomeKey != null)  {
                        oracleHome = NativeHandler.getRegistry().getLocalMachineKey()
                            .openKey(orclHomeKey, 131097L).getStringValue("ORACLE_HOME");
                    }
                    
                } catch (RegistryNotAvailableException  ex) {
                    // Only the first stack frame becomes the log message; the full exception is
                    // attached as the log record's cause.
                    Logger.getLogger(LDAPHelper.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
                    
                    // The registry isn't essential; log and carry on.
                } catch (RegistryException ex) {
                 }
                
                // The registry-derived path is taken without checking it for ldap files, unlike
                // every earlier step.
                if ( oracleHome != null )
                    retPath = oracleHome + NETWORK_ADMIN_PATH;
            }
        }
        retFile = new java.io.File(retPath); 
                
        return retFile;
    }
    
    /**
     * False for a null path, a missing path, or a path where listFiles gives null or no matching
     * names.
     */
    private static boolean checkForLDAP(String path) {
        boolean returnFlag = false;
        
        if ( path != null ) {
            java.io.File f = new java.io.File(path);
            
            if ( f.exists() ) {
                File[] files = f.listFiles(filter);
                if ( files != null && files.length > 0 ) 
                    returnFlag = true;
            }
        }
        
        return returnFlag;
    }

    /**
     * Reads only the map filled by the last getOrclServiceEntries call; the name must match a cn
     * exactly, and a name not found yields null.
     */
    public static TCPTNSEntry getEntry(String name) {
        return dbServices.get(name);
    }
       
    /**
     * Takes the text before the first colon, trimmed: "dirhost : 389" gives "dirhost". The string
     * must contain a colon, since an index of -1 makes substring throw.
     */
    public static String stripLdapHost(String hostPort) {
        int i = hostPort.indexOf(":");
        String host = hostPort.substring(0,i).trim();
        return host;
    }
    
    /**
     * Takes the text after the first colon and cuts it at a second colon if there is one, so
     * "dirhost:389:636" gives "389"; a string with no colon comes back whole, trimmed.
     */
    public static String stripLdapPort(String hostPort) {
        String portDN = hostPort.substring(hostPort.indexOf(":") + 1);
        String port;
        
        // Just in case they ever put the DN stuff on too, don't forget to strip it off
        if (portDN.indexOf(":") != -1)
            port = portDN.substring(0, portDN.indexOf(":"));
        else
            port = portDN;
    
        return port.trim();
    }
    /**
     * For a directory, recurses into each file the filter matches and collects their entries; for
     * a file, reads its DIRECTORY_SERVERS lines. Read errors end reading of that file and keep
     * what was collected so far.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<String> getLDAPServerEntries(File inputFile) {
        ArrayList<String> entries = new ArrayList<String>();
        
        if (inputFile != null && inputFile.exists() && inputFile.isDirectory()) {
            File[] files = inputFile.listFiles(filter);
            for ( File f : files ) {
               entries.addAll(getLDAPServerEntries(f));
            }
        } else if ( inputFile != null && inputFile.exists() ) {
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(inputFile);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                
                while ( ( line = reader.readLine() ) != null ) {
                    // The line must start with the keyword at column zero; an indented or
                    // lowercase line is ignored.
                    if (line.startsWith("DIRECTORY_SERVERS")) {
                        int parenOpen = line.indexOf("(");
                        int parenClose = line.indexOf(")");
                        // Only the text between the first "(" and the first ")" is used, so the
                        // whole list must sit on this one line.
                        String servers = line.substring((parenOpen + 1), parenClose);
                        
                        // Tokens are not trimmed: "(a:389, b:389)" yields "a:389" and " b:389";
                        // stripLdapHost and stripLdapPort trim later.
                        StringTokenizer st = new StringTokenizer(servers, ",");
                        while (st.hasMoreTokens()) {
                            entries.add(st.nextToken());
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
            } finally {
                // Closing the FileInputStream releases the file the BufferedReader wraps.
                try {   
                    if ( fis != null )
                        fis.close();
                } catch (IOException ex) {
                }
            }
        }

        
        return entries;
    }

}
