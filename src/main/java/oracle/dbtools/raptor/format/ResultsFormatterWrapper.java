package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.sql.DATE;

/**
 * The data provider of a formatter. Columns are numbered as the formatters read them: slot 0 is a
 * leading row-number column named ConnectionArb 37, data columns are 1..n, and getColumnCount()
 * counts the slot, so it is n + 1. The subclass sets the names and sizes by that index.
 */
public abstract class ResultsFormatterWrapper {
	protected ResultsFormatter m_formatter;
	private List m_columnNames;
	private int[] m_columnSizes;

	public void setParent(ResultsFormatter formatter) {
		m_formatter = formatter;
	}

	public void setColumnNames(List names) {
		m_columnNames = names;
	}

	public void setColumnSizes(int[] sizes) {
		m_columnSizes = sizes;
	}

	public String getColumnName(int i) {
		return (String) m_columnNames.get(i);
	}

	public int getColumnSize(int i) {
		return m_columnSizes[i];
	}

	public int getColumnCount() {
		return m_columnNames.size();
	}

	/**
	 * @return the Java equivalent of a driver value, anything else as it is
	 */
	public Object getValue(Object value) {
		if (value instanceof DATE) {
			return ((DATE) value).timestampValue();
		}
		return value;
	}

	/**
	 * @return true once the formatter was interrupted, so printing stops at the next row
	 */
	public boolean isInterrupted() {
		return m_formatter.isInterrupted();
	}

	public abstract Connection getConnection();

	public abstract int getDataType(int pos) throws SQLException;

	/**
	 * @return the number of rows written
	 */
	public abstract int print() throws IOException;

	public abstract String getSQL();
}
