package oracle.dbtools.raptor.scriptrunner;

import java.util.ArrayList;
import java.util.List;

/**
 * One statement of a script, as the script engine hands it to a runner.
 */
public class SQLCommand {
  /** the script line the statement starts on, 0 based */
  public int startLine;
  private final String m_sql;
  private final String m_sqlOrig;
  private final String m_stmtId;
  private final String m_resultsType;
  private List m_binds = new ArrayList();

  /**
   * @param sql the text to run
   * @param sqlOrig the text as the script has it, for reports
   * @param stmtId the kind of statement: 48 insert, 88 update, 31 delete, 51 merge, 21 commit,
   *          68 rollback, ...
   * @param resultsType "1" a query, "2" DML, "3" a statement reported by its first words, or null
   * @param startLine the script line the statement starts on, 0 based
   */
  public SQLCommand(String sql, String sqlOrig, String stmtId, String resultsType, int startLine)
  {
    m_sql = sql;
    m_sqlOrig = sqlOrig;
    m_stmtId = stmtId;
    m_resultsType = resultsType;
    this.startLine = startLine;
  }

  public String getSql()
  {
    return m_sql;
  }

  public String getSQLOrig()
  {
    return m_sqlOrig;
  }

  public String getStmtId()
  {
    return m_stmtId;
  }

  public String getResultsType()
  {
    return m_resultsType;
  }

  /**
   * @return the values the statement carries, bound from position 1 when a bind is no script
   *         variable
   */
  public List getBinds()
  {
    return m_binds;
  }

  public void setBinds(List binds)
  {
    m_binds = binds;
  }

  public String toString()
  {
    return m_stmtId + ": " + m_sql; //$NON-NLS-1$
  }
}
