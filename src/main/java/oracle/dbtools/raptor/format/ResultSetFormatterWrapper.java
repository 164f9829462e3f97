/*
 * Feeds the rows of a JDBC ResultSet to a formatter. setResultSet reads the metadata once,
 * building column names with a label in slot 0 and a width for each column. print calls start,
 * then for each row startRow, printColumn for each column and endRow, then end. It returns the
 * number of the last row written.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.Translate;

/**
 * Drives a formatter from a live ResultSet, one row at a time, using the result set's metadata for
 * names and types.
 */
public class ResultSetFormatterWrapper extends ResultsFormatterWrapper {
  private ResultSet           m_rs;
  private ResultSetMetaData   m_meta;
  
  /**
   * m_rs stays null until setResultSet is called, so a subclass must call it before any other
   * method.
   */
  protected ResultSetFormatterWrapper(){
    
  }
  public ResultSetFormatterWrapper(ResultSet rs) {
    setResultSet(rs);
  }
  
  protected void setResultSet(ResultSet rs){
    m_rs = rs;

    try {
      m_meta = m_rs.getMetaData();        
      // The sizes array is 1-based like JDBC columns, so sz[0] stays 0, and the names start with
      // the row-number slot. Date and time columns are 25 wide; others are as wide as their name.
      int[] sz = new int[m_meta.getColumnCount()+1];
      List coln = new ArrayList();
      coln.add(ConnectionArb.getString(37));
      int i=1;
      while (i<(m_meta.getColumnCount()+1)) {
        String s = m_meta.getColumnName(i);
        coln.add(s);
        switch (m_meta.getColumnType(i)) {
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          sz[i] = 25;
          break;
        default:
          sz[i] = s.length();
        } 
        i++; 
      }

      setColumnNames(coln);
      setColumnSizes(sz);
      

    } catch (SQLException e) {
      // If the metadata can't be read, the names and sizes are left unset.
      ExceptionHandler.handleException(e);
    }
  }
  
  @Override
  public Connection getConnection() {
	  Connection con = null;
	try {
		// Returns null if the statement or connection can't be reached.
		con = m_rs.getStatement().getConnection();
	} catch (SQLException e) {
		
	}
	return con;  
  }
  
  @Override
  public int getDataType(int pos) throws SQLException {
        // pos is a 1-based JDBC column number.
        return m_meta.getColumnType(pos);
  }
  @Override
  public int print() throws IOException {    
      int rn = 0;
      m_formatter.start();
      try {
        while (m_rs.next()) {
          // An interrupt ends the loop early, but end still runs below.
          if (isInterrupted())
            break;          
          m_formatter.log(Translate.translate(UtilMessages.getString("ResultSetFormatterWrapper.0")
              + m_rs.getRow()));          
          m_formatter.startRow();           
          int col = m_meta.getColumnCount();
              
          for (int colTypPos = 0; colTypPos < col; ++colTypPos) {             
            // Index and type position are both 1-based, so the first column comes as index 1, the
            // field formatters write without a leading separator.
            m_formatter.printColumn(m_rs.getObject(colTypPos + 1), colTypPos + 1, colTypPos + 1);    
          }
          m_formatter.endRow();
          // The last row number processed. It stays 0 if the result set is empty.
          rn = m_rs.getRow();
          
        }
      } catch (SQLException e) {
        // An error ends the loop but falls through to end, so the output is still closed off.
        ExceptionHandler.handleException(e);
      } catch (IOException e) {
        ExceptionHandler.handleException(e);
      }
    
    m_formatter.end();
    return rn;
  }
  
  @Override
  public String getSQL() {    
    // With no SQL, ExcelFormatter's end adds no query sheet.
    return null;
  }
}
