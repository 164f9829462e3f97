package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An exporter of query results. The wrapper given to setDataProvider drives the callbacks: start,
 * then per row startRow, printColumn for each column and endRow, then end.
 */
public interface IResultFormatter {
	void setDataProvider(ResultsFormatterWrapper wrapper);

	void setTableName(String name);

	/**
	 * Must come before setOutputStream, which builds the writer in this encoding.
	 */
	void setEncode(String encode);

	void setOutputStream(OutputStream out);

	int print();

	void start() throws IOException;

	void startRow() throws IOException;

	/**
	 * A column without its type position; only ExcelFormatter takes it, so by default it writes
	 * nothing.
	 */
	default void printColumn(Object o, int idx) throws IOException {
	}

	/**
	 * @param index the column (1 based; 0 is the row-number slot)
	 * @param colTypPos the position of the column's type
	 */
	void printColumn(Object o, int index, int colTypPos) throws IOException;

	void endRow() throws IOException;

	void end() throws IOException;
}
