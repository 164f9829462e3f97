/*
 * Builds an .xls workbook in memory with Apache POI and writes it out in one go at the end. start
 * must run first: it creates the workbook, a right-aligned number style and a header row of column
 * names, then freezes that row. Each data row goes through startRow, printColumn for each value
 * and endRow, and these share the current sheet, row, cell and row counter. printColumn picks the
 * cell type from the column's SQL type, so numbers become numeric cells. end can add a sheet
 * holding the query, then writes the workbook to the output stream and closes it.
 */
package oracle.dbtools.raptor.format;

import java.awt.Font;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.raptor.utils.Translate;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelFormatter extends ResultsFormatter {
	protected HSSFWorkbook _wb;
	protected HSSFSheet _ws;
	private long _rownum;
	private HSSFRow _currRow;
	private HSSFCell _currCell;
	private HSSFCellStyle _rightAlign;
	private short _cell;

	public ExcelFormatter() {
		super("XLS", Translate.translate("XLS"), "xls"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void start() throws IOException {	
		createWorkBook();
		this._rightAlign = _wb.createCellStyle();
		_rightAlign.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		HSSFFont font = _wb.createFont();
		font.setFontName(Font.decode(null).getName());
		_rightAlign.setFont(font);

		_currRow = null;
		_currCell = null;
		_rownum = 0;

		// The header takes row 0, and startRow adds one before creating a row, so data starts at
		// row 1.
		this._currRow = this._ws.createRow((int) _rownum);
		short cll=0;
		int col=getColumnCount();
		// Name 0 is skipped. For col 4, names 1 to 3 go to cells 0 to 2, and a blank cell follows
		// at cell 3.
		for (int i = 1; i < col; i++) {
			this._currCell = this._currRow.createCell(cll);
			this._currCell.setEncoding(HSSFCell.ENCODING_UTF_16);
			this._currCell.setCellValue(getColumnName(i));
			cll++;
		}
		this._currCell = this._currRow.createCell(cll);
		this._currCell.setCellValue(" ");
		// freeze the header
		_ws.createFreezePane(0, 1, 0, 1);
	}
	protected void createWorkBook() {
		this._wb = new HSSFWorkbook();
		this._ws = this._wb.createSheet();
		this._wb.setSheetName(0, UtilMessages.getString("ExcelFormatter.0"));
	}

	@Override
	public void startRow() throws IOException {
		// start a new sheet once the current one is full
		if (this._rownum > 64000) {
			// After row 64000 a new sheet is started. The counter drops to 0 and is bumped to 1
			// below, so the new sheet has no header row.
			this._ws = this._wb.createSheet();
			this._rownum = 0L;
		}
		this._rownum += 1;
		this._currRow = this._ws.createRow((int) this._rownum);

	}

	@Override
	public void printColumn(Object o, int idx) throws IOException {
	}

	@Override
	public void endRow() throws IOException {
		// _cell is the last column printColumn set. If the last colTypPos was 3, _cell is 2, and
		// the blank cell goes at 3.
		this._currCell = this._currRow.createCell(++this._cell);
		this._currCell.setCellValue(" ");
	}

	@Override
	public void end() throws IOException {
		String sql = getWrapper().getSQL();
		if (sql != null) {
			// Fit-to-page is set on the first sheet before the query sheet is added.
			this._ws = this._wb.getSheetAt(0);
			this._ws.setFitToPage(true);	
			// the query goes on its own sheet
			this._ws = this._wb.createSheet("SQL");
			this._currRow = this._ws.createRow(1);
			this._currCell = this._currRow.createCell((short) 1);
			this._currCell.setEncoding(HSSFCell.ENCODING_UTF_16);
			this._currCell.setCellValue(sql);
		}

		// The stream is closed here, so end must be the last call.
		this._wb.write(getOutputStream());	
		getOutputStream().close();
	}

	@Override
	public void setTableName(String name) {
	}

	@Override
	public void printColumn(Object o, int col, int colTypPos)  throws IOException {         
		// colTypPos is 1-based, so position 1 fills cell 0.
		this._cell = (short) (colTypPos - 1);
		this._currCell = this._currRow.createCell(this._cell);
		this._currCell.setEncoding(HSSFCell.ENCODING_UTF_16);
		int type = 0;
		if (colTypPos > 0) {
			try {
				type = getDataType(colTypPos);
			} catch (Exception e) {				
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
			}
		} else {
			// no position to look up, treat as a number
			type = Types.NUMERIC;
		}
   		switch (type) {
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.DOUBLE:
   				this._currCell.setCellStyle(_rightAlign);
   				if (o != null) {
   					BigDecimal num;
   					try {
   						// The raw text is parsed first. If that fails, the shown value is parsed
   						// with each comma turned into a dot, so "1,5" becomes 1.5.
   						num = new BigDecimal(o.toString());
   					} catch (Exception e) {
   						num = new BigDecimal((getValue(o).toString()).replace(",", "."));
   					} 
   					NLSUtils.format(getConnection(), num);
   					// The value is stored as a double so Excel treats the cell as a number.
   					this._currCell.setCellValue(num.doubleValue());
   				}
   				break;
   			case Types.VARCHAR:
   				if (o != null) {
   					this._currCell.setCellValue(getValue(o).toString());
   				}
   				break;
   			// Any other type is written as the shown text, and a null leaves the cell empty.
   			default:
   				if (o != null) {
   					this._currCell.setCellValue(getValue(o).toString());
   				}
   				break;
	    }
	}
	
}
