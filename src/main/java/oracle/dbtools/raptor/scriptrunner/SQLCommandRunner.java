/*
 * Serves as the thread base class for running one script command: it holds the command, the
 * connection and its name, the output stream and the statements in use. Subclasses call
 * lockConnection() and unlockConnection() around their work, send messages through report(), fill
 * statement parameters with setBinds(), and call doWhenever() after an error. The statement fields
 * are shared with interrupt(), which cancels whichever of them is open. The connection resolver
 * from the constructor provides naming, locking and connection properties.
 */
package oracle.dbtools.raptor.scriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.util.Debug;
import oracle.ide.Ide;
import oracle.jdbc.OraclePreparedStatement;

public abstract class  SQLCommandRunner extends Thread
{
  protected final static Logger LOGGER = Logger.getLogger(SQLCommandRunner.class.getName());

  /**
   * WHENEVER settings are bit sets: the low two bits hold the action (none, commit, rollback) and
   * the EXIT bit asks the script to stop.
   */
  public final static int EXIT = 4;
  public final static int CONTINUE = 0;

  public final static int EXITMASK =  EXIT;
  public final static int ACTIONMASK = 3; // bits holding the commit/rollback action

  public final static int ACTIONNONE = 0;
  public final static int ACTIONCOMMIT = 1;
  public final static int ACTIONROLLBACK = 2;

  private ScriptRunnerContext scriptRunnerContext = null;
  
  /**
   * Cancels any open statement before interrupting the thread, so a command blocked in the
   * database returns; a cancel failure is logged and the interrupt still happens.
   */
  public void interrupt() {
    try {
      if (stmt != null)
        stmt.cancel();
      if (st != null)
        st.cancel();
      if (callStmt != null)
        callStmt.cancel();
    } catch (Exception e) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
    }
    super.interrupt();
  }
  
  public SQLCommandRunner(SQLCommand cmd, BufferedOutputStream out)
  {
    this.cmd = cmd;
    this.out = out;
    dbUtil = new DBUtil();
    m_connRes = DBUtil.getConnectionResolver();
  }

  protected void report(String str)
  {
    // When a status line is set, each message also goes to the IDE status bar.
    if (statusLine != null)
      Ide.getStatusBar().setText(str);
      
    if (out != null)  // return as part of ScriptRunner results
      {
        try
        {
          out.write(ScriptRunnerContext.stringToByteArrayForScriptRunner(str));
          out.write(ScriptRunnerContext.stringToByteArrayForScriptRunner("\n")); //$NON-NLS-1$
        }
        catch (IOException e)
        {
        	// Write failures are only logged, so reporting never throws to the caller.
        	Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }   
      }
  }
  
  protected Debug debug = new Debug();
  protected SQLCommand cmd;
  protected Connection conn;
  protected String connName;
  protected String statusLine = null;
  protected BufferedOutputStream out;
  protected DBUtil dbUtil;
  protected PreparedStatement stmt;
  protected CallableStatement callStmt;
  Statement st;
  Statement cstmt; 
  
  private ConnectionResolver m_connRes;

  
  /**
   * Applies the WHENEVER action: commit or rollback, and exit when requested.
   * @param sql true for SQLERROR, false for OSERROR
   */
  public void doWhenever( boolean sql )
  {
    int dir = 0;
    if( sql )
      dir = scriptRunnerContext.getSqlError();
    else
      dir = scriptRunnerContext.getOsError();
    
    // For example, a setting of 6 gives action 6 & 3 = 2, a rollback, and 6 & 4 = 4 also sets the
    // exit flag. A setting of 1 commits and lets the script continue.
    int action = ( dir & ACTIONMASK );
    
    if( action == ACTIONROLLBACK ){
      try{
          conn.rollback();
          report(UtilMessages.getString("SQLCommandRunner.1"));
      }catch( SQLException e ){
          report(ScriptRunnerDbArb.format(11, UtilMessages.getString("SQLCommandRunner.2")));
      }
    }
    else if( action == ACTIONCOMMIT ){
      try{
          conn.commit();
          report(UtilMessages.getString("SQLCommandRunner.3"));
      }catch( SQLException e ){
          report(ScriptRunnerDbArb.format(11, UtilMessages.getString("SQLCommandRunner.4")));
      }
      
    }
    
    if( (dir&EXIT) == EXIT )
      scriptRunnerContext.setExited(true);
  }

  public SQLCommand getCmd()
  {
    return cmd;
  }

  public void setCmd(SQLCommand cmd)
  {
    this.cmd = cmd;
  }
  
  public String getConnName()
  {
    return connName; 
  }
  
  public Connection getConn()
  {
    return conn;
  }

  public void setConn(Connection conn)
  {
    this.conn = conn;
    // The name is taken from the resolver, so it follows whatever connection is passed.
    this.connName = m_connRes.getConnectionName(conn);
  }

  public void setScriptRunnerContext(ScriptRunnerContext scriptRunnerContext)
  {
    this.scriptRunnerContext = scriptRunnerContext;
  }

  public ScriptRunnerContext getScriptRunnerContext()
  {
    return scriptRunnerContext;
  }
  
  /**
   * Unlike report(), this adds no newline and passes I/O errors on to the caller.
   */
  public void write(String input) throws IOException
  {
    out.write(ScriptRunnerContext.stringToByteArrayForScriptRunner(input));    
  }
  
  public void setConnName(String connName)
  {
    // If resolving the name fails, the error is reported and conn and connName keep their values.
    try { this.conn = m_connRes.getConnection(connName); this.connName = connName;} catch (Exception e){ report(ScriptRunnerDbArb.format(11, e.getMessage())); }
  }

  public String getStatusLine()
  {
    return Ide.getStatusBar().getText();
  }

  public void setStatusLine(String statusLine)
  {
    Ide.getStatusBar().setText(statusLine);
  }

  protected boolean setBinds(PreparedStatement stmt)
          throws SQLException
  {
    boolean proceed = true;
    boolean processAll = false;
    // Placeholder names come from the SQL text in order. colIdx advances only for names found in
    // the variable map, including types that get no value, such as REFCURSOR.
    List binds = DBUtil.getBinds(cmd.getSql(), true);

    int colIdx = 1;
    Map varMap = getScriptRunnerContext().getVarMap(); 
    for (int i = 0; i < binds.size(); i++)
    {
      String col = (String)binds.get(i);

      if (varMap.containsKey(col))
      {
        String type = ((Bind)varMap.get(col)).getType();
        String value = ((Bind)varMap.get(col)).getValue();
        // The national character form is set before the value. NCHAR and NVARCHAR then take the
        // CHAR branch, and NCLOB, which has no "CHAR" in it, takes the CLOB branch.
        if ((type.toUpperCase().indexOf("NCHAR") > -1) || (type.toUpperCase().indexOf("NVARCHAR") > -1) || (type.toUpperCase().indexOf("NCLOB") > -1))
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(colIdx, (short)2);
        }
        if (type.toUpperCase().indexOf("CHAR") > -1)
        {
            if (value!=null){
                stmt.setString(colIdx, value);
            }else{
                stmt.setNull(colIdx, Types.VARCHAR);
            }
        }
        else
        {
          if (type.toUpperCase().equals("NUMBER"))
          {
            try
            {
                if (value!=null){
                    // Text that is no number binds 0.
                    stmt.setBigDecimal(colIdx,new BigDecimal(value));
                }else{
                    // A null NUMBER is bound as an SQL NULL with the INTEGER type code.
                    stmt.setNull(colIdx, Types.INTEGER);
                }
            }
            catch (NumberFormatException e)
            {
              stmt.setInt(colIdx, 0);
            }
          }
          else
          {
            if (type.toUpperCase().indexOf("CLOB") > -1)
            {
              if (value!=null){
                  stmt.setClob(colIdx, DataTypesUtil.getCLOB(value, conn));
              }else{
                  stmt.setNull(colIdx, Types.CLOB);
              }
            }
            else
            {
              // REFCURSOR binds are left unset
              if (!type.toUpperCase().equals("REFCURSOR"))
              {
                if (type.toUpperCase().equals("BINARY_DOUBLE"))
                {
                  try
                  {
                    if (value!=null){
                        ((OraclePreparedStatement)stmt).setBinaryDouble(colIdx, Double.parseDouble(value));
                    }else{
                        stmt.setNull(colIdx, 101);
                    }
                  }
                  catch (NumberFormatException e)
                  {
                    // Text that does not parse as a double is bound as a string.
                    stmt.setString(colIdx, value);
                  }
                }
                else {
                  if (type.toUpperCase().equals("BINARY_FLOAT"))
                  {
                    try{
                        if (value!=null){
                            ((OraclePreparedStatement)stmt).setBinaryFloat(colIdx, Float.parseFloat(value));
                        }else{
                            stmt.setNull(colIdx, 100);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                      stmt.setString(colIdx, value);
                    }
                  }
                }
              }
            }
          }
        }
        colIdx++;
      }
      else if (cmd.getBinds().size() > 0)
      {
        processAll = true;
      }
      else
      {
        // With no command binds to fall back on, the missing variable is reported and binding
        // stops; the caller then skips execution.
        report(ScriptRunnerDbArb.format(28,col));
        proceed = false; 
        break;
      }
    }
   
    if (processAll)
    {
      // Binds the whole statement from the command's bind list and always allows execution,
      // whatever the loop set earlier.
      DBUtil.getInstance().bind(stmt,cmd.getBinds());
      proceed = true;
    }
    return proceed;
  }  
  protected void unlockConnection()
  {
	  m_connRes.unlock(conn);
  }
  
  protected boolean lockConnection()
  {
	  return m_connRes.lock(conn);
  }
  
  protected String resolveConnectionName()
  {
	  // The name comes from the context's base connection, not from conn.
	  return m_connRes.getConnectionName( getScriptRunnerContext().getBaseConnection() );
  }
  
  protected Properties getConnectionInfo()
  {
	 return m_connRes.getConnectionInfo(resolveConnectionName());
  }
}
