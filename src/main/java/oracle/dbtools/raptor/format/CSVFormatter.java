package oracle.dbtools.raptor.format;

import java.io.IOException;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Translate;

/**
 * Writes each row as one line of double-quoted fields. The delimiter goes before every field
 * except the first. Column 0 is never written.
 */
public class CSVFormatter extends ResultsFormatter {
	public static final String DEFAULT_DELIMITER = ",";
	
	/**
	 * This is static, so setDelimiter changes the output of every CSVFormatter, including ones
	 * already created.
	 */
	private static String s_delim = DEFAULT_DELIMITER; 

	public static void setDelimiter(String delim) {
		s_delim = delim;
	}
	
	public CSVFormatter() {
		super("CSV", Translate.translate(UtilMessages //$NON-NLS-1$
				.getString("CSVFormatter.0")),         //$NON-NLS-1$
				"csv");                                 //$NON-NLS-1$
	}
	
	public void start() throws IOException {
		int col=getColumnCount();
		// The header starts at column 1, matching printColumn, which skips index 0. Every name
		// except the last (col - 1) gets a trailing delimiter.
		for (int i = 1; i < col; i++) {
			String colnm = getColumnName(i);	
			if (i > 0 && i < col - 1)
				write("\"" + colnm + "\"" + s_delim); //$NON-NLS-1$ //$NON-NLS-2$
			else{
				write("\"" + colnm + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		write("\n"); //end the header line always with \n //$NON-NLS-1$
	}

	public void startRow() throws IOException {

	}

	public void printColumn(Object o, int index, int col_index) throws IOException {
		String s = ""; //$NON-NLS-1$
		if (o != null) {			
			// Embedded double quotes are doubled, so a"b becomes "a""b".
			s = s_delim+"\"" + getValue(o).toString().replaceAll("\"", "\"\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			s = s_delim+"\"\""; //$NON-NLS-1$
		}
		if (index == 0)
			return;
		// Drops the leading delimiter, so the first written field has no delimiter before it.
		if (index == 1) { // ignore comma (as delim)
			write(s.substring(s_delim.length()));
		} else {
			write(s);
		}
	}

	public void endRow() throws IOException {
		write(getLineTerminator());
	}

	public void end() throws IOException {
	}

	public void setTableName(String name) {
	}

}
