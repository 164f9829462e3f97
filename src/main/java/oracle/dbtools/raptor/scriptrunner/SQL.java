/*
 * Runs one parsed SQL command on the runner's connection and writes its feedback or error text to
 * the shared output stream. run() locks the connection and picks a path from the command's results
 * type and statement id: plain execution, an update count, a query printed through a formatter, or
 * commit or rollback. Each path opens a statement in the inherited stmt or st field and closes it
 * before returning. On a SQLException or IOException, run() reports the error with a line and
 * column where the database gives an offset, then applies the WHENEVER setting, and it always
 * unlocks the connection at the end.
 */
package oracle.dbtools.raptor.scriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.raptor.utils.Translate;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;
import oracle.dbtools.util.Debug;
import oracle.jdbc.OracleConnection;

/**
 * DML, DDL, SQL-based plsql commands in ScriptRunner
 */
public class SQL extends SQLCommandRunner
{
  public SQL(SQLCommand cmd, BufferedOutputStream out)
  {
    super(cmd, out);
  }


  public void run()
  {
    ScriptRunnerContext scriptRunnerContext = getScriptRunnerContext();
    


    // If the lock cannot be taken the command is skipped without any message, and the finally
    // block below is never reached, so no unlock happens.
    if (!lockConnection())
      return;

    try
      {
        Debug.debug(cmd);
        // Branch order matters: a null results type goes to execute(true) before any other test,
        // and statement ids 21 and 68 are checked before results type 3, so a commit or rollback
        // id is never treated as a three-word command.
        if (cmd.getResultsType() == null)
          execute(true);
        else if (cmd.getResultsType().equals("2"))
          reportDML(cmd.getStmtId(), processDML());
        else if (cmd.getResultsType().equals("1"))
          executeQuery();
        else if (cmd.getStmtId().equals("21"))
          {
            conn.commit();
            // Feedback -2 turns off every confirmation message in this class.
            if (getScriptRunnerContext().getFeedback() != -2) report(Translate.translate(UtilMessages.getString("SQL.0"))); //$NON-NLS-1$
          }
        else if (cmd.getStmtId().equals("68")) //$NON-NLS-1$
          {
            conn.rollback();
            if (getScriptRunnerContext().getFeedback() != -2) report(Translate.translate(UtilMessages.getString("SQL.1"))); //$NON-NLS-1$
          }
        else if (cmd.getResultsType().equals("3"))  //$NON-NLS-1$
          {
            // Success is not reported by execute() here because reportThreeWord() prints its own
            // confirmation.
            execute(false);
            reportThreeWord();
          }
        else 
          execute(true);
      }
    catch (SQLException e)
      {

        ExceptionHandler.handleException(e, connName, true, false);
        if (scriptRunnerContext != null)
        {
          // Flags the failure on the context so later consumers can see that this command errored.
          scriptRunnerContext.putProperty("sqldev.error", Boolean.TRUE);
        }

        boolean doDefaultError = true;
        StringBuffer errorInfo = new StringBuffer();
        // A precise error position is attempted only for queries and this fixed set of statement
        // ids; all other statements fall through to the generic error text.
        if (((cmd.getResultsType() != null && cmd.getResultsType().equals("1")))
            || cmd.getStmtId().equals("48")
            || cmd.getStmtId().equals("26")
            || cmd.getStmtId().equals("88")
            || cmd.getStmtId().equals("31")
            || cmd.getStmtId().equals("72")
            || cmd.getStmtId().equals("51")  //$NON-NLS-1$     
            || cmd.getStmtId().equals("92"))
        {
          // Statements that start with DESC skip the position lookup.
          if (!cmd.getSQLOrig().toUpperCase().startsWith("DESC")) //$NON-NLS-1$
          {
            // A negative offset means the database gave no position, and the generic message below
            // is used.
            int errorPos = DBUtil.getInstance().getErrorOffset(conn, cmd.getSql());
            if (errorPos >= 0)
            {
              String sub = cmd.getSql().substring(0, errorPos);
              // The limit -1 keeps trailing empty strings, so an error right after a newline gives
              // column 0. For example, SQL "select x\nfrom t" with offset 14 gives sub "select
              // x\nfrom ", which splits into two lines, so colPos is 5 and rowPos is 2.
              String[] lines = sub.split("\n", -1); //$NON-NLS-1$
              int colPos = lines[lines.length - 1].length();
              int rowPos = lines.length;
              Oerr oerr = new Oerr();
              String msgInfo=e.getMessage();
              try
              {
                // The oerr explanation is appended when a lookup succeeds; a failed lookup keeps
                // the plain driver message.
                msgInfo = msgInfo + oerr.oerr(msgInfo); //$NON-NLS-1$
              }
              catch (OerrException oe)
              {
              }
              // The first line number is the command's 1-based start line. The error line is
              // startLine plus the row inside the statement, so the row count from the split
              // already supplies the +1.
              Object[] o = {cmd.startLine + 1, cmd.getSql(),
                            cmd.startLine + rowPos,
                            colPos, ScriptRunnerDbArb.format(23, msgInfo)};
              report(ScriptRunnerDbArb.format(42, o));
              if (scriptRunnerContext != null)
              {
                scriptRunnerContext.putProperty("sqldev.last.err.message", ScriptRunnerDbArb.format(42, o));
              }
              doDefaultError = false;
            }
          }
        }

        if (doDefaultError)
        {
          String msg = e.getMessage();
          // The oerr explanation is added only for Oracle connections.
          if (conn instanceof OracleConnection)
          {
            Oerr oerr = new Oerr();
            try
            {
              msg = msg + oerr.oerr(msg); //$NON-NLS-1$
            }
            catch (OerrException oe)
            {
            }
          }
          report(ScriptRunnerDbArb.format(16, cmd.startLine + 1,
                                          cmd.getSQLOrig(), ScriptRunnerDbArb.format(23,msg)));
          if (scriptRunnerContext != null)
          {
            scriptRunnerContext.putProperty("sqldev.last.err.message", ScriptRunnerDbArb.format(16, cmd.startLine + 1, cmd.getSQLOrig(), ScriptRunnerDbArb.format(23,msg)));
          }
        }

        // true selects the SQLERROR setting in doWhenever.
        doWhenever(true);
        return;
      }
    catch (IOException e)
      {
        if (scriptRunnerContext != null)
        {
          scriptRunnerContext.putProperty("sqldev.error", Boolean.TRUE);
        }

        // An I/O failure uses message 15 for its detail instead of 23, and no oerr lookup is made.
        report(ScriptRunnerDbArb.format(16,
                                        cmd.startLine + 1,
                                        cmd.getSQLOrig(), ScriptRunnerDbArb.format(15, e.getMessage())));
        if (scriptRunnerContext != null)
        {
          scriptRunnerContext.putProperty("sqldev.last.err.message", 
              ScriptRunnerDbArb.format(16,
                                        cmd.startLine + 1,
                                        cmd.getSQLOrig(), ScriptRunnerDbArb.format(15, e.getMessage())));
        }
         
        // false selects the OSERROR setting instead of SQLERROR.
        doWhenever(false);
        return;
      }
    finally
      {
        // Releases the lock taken at the start of run() on every path after it, including errors
        // and both early returns.
        unlockConnection();
      }
  }


  public void reportDML(String commandType, int affected) throws IOException
  {
    String opName = null;
    // Feedback -1 always reports and -2 never does. Otherwise the message appears only when the
    // affected count reaches the feedback threshold.
    if (getScriptRunnerContext().getFeedback() == -1
        || (getScriptRunnerContext().getFeedback() <= affected && getScriptRunnerContext().getFeedback() != -2))
      {
        // Only these four statement ids get an operation name; for any other id opName stays null
        // when the message is built.
        if (commandType.equals("48"))       //$NON-NLS-1$
          opName = Translate.translate(UtilMessages.getString("SQL.4")); //$NON-NLS-1$
        else if (commandType.equals("88"))  //$NON-NLS-1$
          opName = Translate.translate(UtilMessages.getString("SQL.5")); //$NON-NLS-1$
        else if (commandType.equals("31"))  //$NON-NLS-1$
          opName = Translate.translate(UtilMessages.getString("SQL.6")); //$NON-NLS-1$
        else if (commandType.equals("51"))  //$NON-NLS-1$
          opName = Translate.translate(UtilMessages.getString("SQL.7")); //$NON-NLS-1$

        report(affected + " " + Translate.translate(UtilMessages.getString("SQL.9")) + UtilMessages.getString("SQL.10") + opName); //$NON-NLS-1$ //$NON-NLS-2$
      }
  }


  public int processDML() throws SQLException
  {
    int affected = 0;

    try
      {
        // The prepared statement is kept in the inherited stmt field so interrupt() can cancel it
        // while it runs.
        stmt = conn.prepareStatement(cmd.getSql());
        stmt.setEscapeProcessing(false);

        // Binds are set when the command carries its own bind list or the SQL text has
        // placeholders. If setBinds refuses, nothing runs and 0 is returned, which run() still
        // passes to reportDML.
        if ((cmd.getBinds() != null && cmd.getBinds().size() > 0)
            || DBUtil.getBinds(cmd.getSql(), true).size() > 0)
          {
            if (setBinds(stmt))
              affected = stmt.executeUpdate();
          }
        else
          affected = stmt.executeUpdate();
      }
    catch (SQLException e)
      {
        if (stmt != null) stmt.close();
        throw e;
      }

    finally
      {
        if (stmt != null) stmt.close();
      }

    return affected;
  }


  public void executeQuery() throws SQLException, IOException
  {
    ResultSet rs = null;
    boolean continueProcessing = true;
    try
      {
        // Unlike processDML, only placeholders found in the SQL text decide whether binds are set.
        stmt = conn.prepareStatement(cmd.getSql());
        stmt.setEscapeProcessing(false);

        if (DBUtil.getBinds(cmd.getSql(), true) != null
            && DBUtil.getBinds(cmd.getSql(), true).size() > 0)
          {
            if (!setBinds(stmt))
              continueProcessing = false;
          }

        if (continueProcessing)
          {
            rs = stmt.executeQuery();
            ResultSetFormatter rsf = new ResultSetFormatter();
            int rowcount = 0;

            
            Properties connInfo = getConnectionInfo();
            Integer fetchSize = null;
            try{
                // A missing property also ends in the catch block, because Integer.valueOf(null)
                // throws NumberFormatException.
                fetchSize = Integer.valueOf(connInfo.getProperty("PreferfedFetchSize"));//$NON-NLS-1$
            }catch (NumberFormatException e){
                // no usable fetch size configured, keep the driver's setting
            }
            if(fetchSize!=null){
                rs.setFetchSize(fetchSize);
            }
            if(getScriptRunnerContext().isOutputSupressed())
            {
                // With output suppressed the rows are still fetched, only to count them for the
                // feedback line.
                while(rs.next())
                {
                    rowcount++;
                }
            }
            else{
                List<String> types = FormatRegistry.getTypes();
                boolean formatted = false;
                for(String type:types){
                    // A format hint counts only when it appears after the first character of the
                    // statement. Every matching registered type prints and adds the rows it wrote
                    // to rowcount.
                    if (cmd.getSql().indexOf("/*"+type+"*/")>0){//$NON-NLS-1$ //$NON-NLS-2$
                        IResultFormatter formatter = FormatRegistry.getFormatter(type);
                        formatter.setDataProvider(new ResultSetFormatterWrapper(rs));
                        formatter.setTableName(getTableName(cmd.getSQLOrig()));
                        formatter.setEncode("UTF8");//$NON-NLS-1$
                        formatter.setOutputStream(out);
                        rowcount += formatter.print();
                        formatted=true;
                    }
                }
                if(!formatted){
                    // Built-in hints are tested in the order html, csv, xml; like the registered
                    // ones, a hint counts only after position 0. Without any hint the
                    // SQL*Plus-style layout is used.
                    if (cmd.getSql().indexOf("/*html*/")>0){//$NON-NLS-1$
                        rowcount = rsf.rset2html(rs, out);
                    }
                    else if (cmd.getSql().indexOf("/*csv*/")>0){//$NON-NLS-1$
                        rowcount = rsf.rset2csv(rs, out);
                    }
                    else
                      if (cmd.getSql().indexOf("/*xml*/")>0){   //$NON-NLS-1$
                          rowcount = rsf.rset2xml(rs, out);
                      }
                    else
                    {
                      rowcount = rsf.rset2sqlplus(rs, conn, out);
                    }
                }
            }

            // Same threshold rule as reportDML: with feedback 5, a query returning 3 rows prints
            // no count, and one returning 5 rows does.
            if (getScriptRunnerContext().getFeedback() == -1
            		|| (getScriptRunnerContext().getFeedback() <= rowcount && getScriptRunnerContext().getFeedback() != -2)
			)
            {
                
              report("\n" + rowcount + " " + Translate.translate(UtilMessages.getString("SQL.19")) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
      }
    finally
      {
        // Close errors are swallowed so they cannot hide an exception thrown by the query.
        if (rs != null)
          try
            {
              rs.close();
            }
        catch (Exception e)
          {
            // ignore
          }

        if (stmt != null)
          try
            {
              stmt.close();
            }
        catch (Exception e)
          {
            // ignore
          }
      }
  }
  
  /**
   * Extract the table name of the given SQL query 
   */
  private String getTableName(String sql){
      // Splits the original SQL on whitespace, semicolons or spaces and returns the token after
      // the first FROM. For example, "select * from emp;" gives "emp". Returns null when FROM is
      // missing or is the last token.
      String[] tokens = sql.split("\\s|;| ");//$NON-NLS-1$
      for(int i=0;i<tokens.length-1;i++){
          if (tokens[i].equalsIgnoreCase("FROM")){//$NON-NLS-1$
              return tokens[i+1].trim();
          }
      }
      return null;
  }

  /**
   * Builds the short verb used in success and warning messages from the first words. For example,
   * "drop table t" gives "drop table", "create or replace view v ..." gives "create or replace
   * view", and "create database link x" gives "create database link". The split is on single
   * whitespace characters, so repeated spaces give empty words.
   */
  private String firstTwo(String str)
  {
    String tmp = "";//$NON-NLS-1$
    String[] words = str.trim().split("[ \t\n\r]");//$NON-NLS-1$
    if (words != null)
    {
      if (words.length > 0)
        tmp = words[0];
      if (words.length > 1)
      {
        if (words[1].equalsIgnoreCase("or") //$NON-NLS-1$
            && words[2].equalsIgnoreCase("replace")) //$NON-NLS-1$
          tmp = tmp + " " + words[1] + " " + words[2] + " " + words[3]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        else if (words.length > 2 && words[0].equalsIgnoreCase("create")  //$NON-NLS-1$
                 && words[1].equalsIgnoreCase("database")  //$NON-NLS-1$
                 && words[2].equalsIgnoreCase("link"))  //$NON-NLS-1$
          tmp = tmp + " " + words[1] + " " + words[2]; //$NON-NLS-1$ //$NON-NLS-2$
        else
          tmp = tmp + " " + words[1]; //$NON-NLS-1$
      }
    }
    return tmp;
  }

  public void execute(boolean displaySuccess) throws SQLException, IOException
  {
    try
      {
        // The plain statement goes into the inherited st field, which is the one interrupt()
        // cancels during execution.
        st = conn.createStatement();
        st.setEscapeProcessing(false);

        st.execute(cmd.getSql().trim());
        // A match after position 0, as in "alter session set nls_date_format=...", reloads the
        // session's NLS settings so later formatting follows the change.
        if (cmd.getSql().toLowerCase().indexOf(" set nls") > 0) //$NON-NLS-1$
        {
        	NLSUtils.populateNLS(conn);  
        }            
        SQLWarning warnings = st.getWarnings();
        // No warnings and displaySuccess false means nothing is reported.
        if (warnings == null && displaySuccess)
          {
            if (getScriptRunnerContext().getFeedback() != -2) report(ScriptRunnerDbArb.format(24, firstTwo(cmd.getSql())));
            
          }
        else
          {
            if (warnings != null)
              {
                String msg = ScriptRunnerDbArb.format(22, firstTwo(cmd.getSql()));
                String warningMsg = warnings.getMessage();
                if (conn instanceof OracleConnection)
                {
                  Oerr oerr = new Oerr();
                  try
                  {
                    // Only the first warning's message gets the oerr explanation; later warnings
                    // in the chain are shown as the driver returns them.
                    warningMsg = warningMsg + oerr.oerr(warningMsg); //$NON-NLS-1$
                  }
                  catch (OerrException oe)
                  {
                  }
                }

                while (warnings != null)
                  {
                    msg = msg + '\n'
                      + ScriptRunnerDbArb.format(12, warningMsg);
                    warnings = warnings.getNextWarning();
                    if (warnings != null) warningMsg = warnings.getMessage();
                  }
                report(ScriptRunnerDbArb.format(16, cmd.startLine + 1,
                                                cmd.getSQLOrig(), msg));
              }
          }
      }
    catch (SQLException e)
      {
        if (st != null) st.close();
        throw e;
      }
    finally
      {
        if (st != null) st.close();
      }
  }

  public void reportObjectAction()
  {
  }
  
  public void reportThreeWord()
  {
        // Splits on single whitespace characters without trimming, so leading whitespace gives
        // empty words.
        String[] words = cmd.getSql().split("[ \n\r\t]");//$NON-NLS-1$
        
        if (getScriptRunnerContext().getFeedback() != -2)
        {
        String msg = "";
        // Up to three words, each with a leading space. For example, "grant select on t to u"
        // gives " grant select on".
        for(int i=0;i< words.length && i < 3;i++){
            msg = msg + " " + words[i] ;
        }
        report(ScriptRunnerDbArb.format(24, msg));
        }
      
  }
}
