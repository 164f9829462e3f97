/*
 * Turns result rows into SQL INSERT statements, one per row. start empties the buffer and writes a
 * REM line naming the table. Each row then goes through startRow, which writes "Insert into", the
 * table and the column list, printColumn, which writes each value as a SQL literal, and endRow,
 * which closes the statement. The table name must be set before start, since startRow reads it.
 * write sends text to _out when there is one; otherwise it builds up in sb, which getString
 * returns.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Types;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Translate;

public class InsertFormatter extends ResultsFormatter {

  /**
   * Holds the output when there is no writer.
   */
  StringBuffer sb = new StringBuffer();
  String      tableName = null;
  public static final String  exportTypeName = "INSERT";
    
  public InsertFormatter() {
    super(exportTypeName, Translate.translate(UtilMessages.getString("InsertFormatter.0")), "sql"); 
  }
  
  /**
   * @return the buffered output
   */
  public String getString() {
    return sb.toString();
  }

  public void setTableName(String name) {
    tableName = name;
  }
  public String getTableName() {
    return tableName;
  }


  public void start() throws IOException {
	// A fresh buffer, so each run starts empty.
	sb = new StringBuffer();
    write("REM INSERTING into " +getTableName());
    write(getLineTerminator());
  }

  public void startRow() throws IOException {
	  int col=getColumnCount();
	  int remFetchIndex = 0;
    StringBuffer coln = new StringBuffer();
    // skip a leading row number column
    if (getColumnName(0).equals(ConnectionArb.getString(37))) {
        remFetchIndex = 1;
    }
    // The first name gets no comma and later ones get a leading one. For names [label, A, B], the
    // list is A,B, each passed through DBUtil.enquote.
    if (col > remFetchIndex) {
      coln.append(DBUtil.enquote(getColumnName(remFetchIndex)));
      remFetchIndex++;
    }
    for (int i = remFetchIndex; i < col; i++) {
      coln.append(',').append(DBUtil.enquote(getColumnName(i)));
    }
    
    write("Insert into ");
    String table = getTableName();
    int tdot = table.indexOf(".");
    // A name with a dot, such as S.T, is written as given, not passed to DBUtil.enquote as a
    // whole.
    if (tdot > -1) {// qualified name is written as given
      write(getTableName());
    } else {
      write(DBUtil.enquote(getTableName()));
    }
    write(" (" + coln + ") values (");
  }

  public void printColumn(Object o, int index, int colTypPos) throws IOException {
    String str = "";
    char comma = ',';
    // Index 0 writes nothing.
    if (index == 0) return;
    
    // Index 1 is the first field and has no comma before it.
    if (o != null && index == 1) { // first field with no comma before it
      int dataType = getDataType(index);
      switch (dataType) {
      case Types.DATE:
        // With no date format, the date is written as a plain quoted literal. Otherwise it is
        // wrapped in to_date, written in that format.
        if (getDateFormat() == null) {
          str = "'" + cleanString(getValue(o).toString()) + "'";
        } else {
          str = "to_date('" + cleanString(getFormattedDATE(o)) + "','" + getDateFormat()
              + "')";
        }
        break;
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.TINYINT:
      case Types.DECIMAL:
        // Numbers are written without quotes.
        str = cleanString(getValue(o).toString());
        break;
      case Types.TIMESTAMP:
        // Timestamps are wrapped in to_timestamp with the timestamp format. This text is not
        // passed through cleanString.
        str = "to_timestamp('" + getFormattedTIMESTAMP(o) + "','" + getTimeStampFormat() + "')";
        break;
      default:
        if (getDataType(colTypPos) == oracle.jdbc.OracleTypes.TIMESTAMPLTZ
            || dataType == oracle.jdbc.OracleTypes.TIMESTAMPTZ) {
          str = "to_timestamp('" + getValue(o) + "','" + getTimeStampFormat() + "')";
        } else if (dataType == Types.CLOB) {
          // A CLOB is written as the text (CLOB), not its content.
          str = "(CLOB)";
        } else {
          str = "'" + cleanString(getValue(o).toString()) + "'";
        }
        break;
      }
    } else {
      // A null in the first field is written as null, with no quotes.
      if (o == null && index == 1) {
        str = "null";
      } else {
        // For later fields, each literal starts with a comma, so for example a number 5 is written
        // as ,5.
        if (o != null && index > 1) { // any fields after the first one which
                                      // need to be
          // delimited and put commas in before them
          int dataType = getDataType(index);
          switch (dataType) {
          case Types.DATE:
            if (getDateFormat() == null) {
              str = comma + "'" + cleanString(getValue(o).toString()) + "'";
            } else {
              str = comma + "to_date('" + cleanString(getFormattedDATE(o)) + "','"
                  + getDateFormat() + "')";
            }
            break;
          case Types.INTEGER:
          case Types.BIGINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case Types.NUMERIC:
          case Types.TINYINT:
          case Types.DECIMAL:
          case Types.STRUCT:
            str = comma + cleanString(getValue(o).toString());
            break;
          case Types.TIMESTAMP:
            str = comma + "to_timestamp('" + getFormattedTIMESTAMP(o) + "','" + getTimeStampFormat() + "')";
            break;
          case oracle.jdbc.OracleTypes.TIMESTAMPTZ:
          case oracle.jdbc.OracleTypes.TIMESTAMPLTZ:
            str = comma + "to_timestamp('" + getValue(o) + "','" + getTimeStampFormat() + "')";
            break;
          case Types.CLOB:
            str = comma + "(CLOB)";
            break;
          default:
            str = comma + "'" + cleanString(getValue(o).toString()) + "'";
            break;
          }
        } else {
          // A null in a later field is written as ,null.
          if (o == null && index > 1) {
            str = comma + "null";
          }
        }
      }
    }
    
    write(str);
  }
  

  /**
   * Doubles each single quote so the text can sit inside a SQL string. O'Brien becomes O''Brien.
   */
  public String cleanString(String str){
	  String ret="";
	  char quote = '\'';
	  for(int i=0; i<str.length(); i++){
		  char ch = str.charAt(i);
		  if(ch == quote){
			  ret += "''";
		  }else{
			  ret+=ch;
		  }
	  }
	  return ret;
  }
  public void endRow() throws IOException {
    // Closes the values list and ends the statement.
    write(");"+getLineTerminator());
  }
  
  public void end() throws IOException {
  }
  @Override
  public Boolean getPromptForTable() {
      // Asks the caller to prompt for a table name, which the statements need.
      return true;
  }

  /*
   * Writes to the output when there is one, otherwise buffers into sb.
   */
  @Override
  protected void write(String str) throws IOException {
	  if (str != null) {
	     if (_out != null){
		       _out.write(str);
	     } else {
		       sb.append(str);
	     } 
	  }
  }

}
