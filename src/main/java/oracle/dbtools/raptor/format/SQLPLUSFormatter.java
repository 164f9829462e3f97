package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.util.Arrays;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Translate;

/**
 * Fixed-width output. Each cell is padded to getColumnSize for its column, so rows line up under
 * the header.
 */
public class SQLPLUSFormatter extends ResultsFormatter {

	/* Создаём новое результирующее окно вывода
	*	с типом оформления SqlPlus, расширением формата sql
	*/
	public SQLPLUSFormatter() {
		super("SqlPlus", Translate.translate(UtilMessages.getString("SQLPLUSFormatter.0")), "sql");
	}
	
	
	/*
	*	выводим в поток заголовок: пустые поля по ширине колонок
	* с разделителями и строку из дефисов
	*
	*/
	public void start() throws IOException{
		
		StringBuffer sb= new StringBuffer();
		int colcount= getColumnCount();
		
		// Columns are 1-based and colcount counts slot 0. Each blank field is followed by '|', so
		// with sizes 3 and 5 the header is 10 characters and a line of 10 dashes follows.
		for (int i=1; i<colcount; i++){
			char[] pad= new char[getColumnSize(i)];
			Arrays.fill(pad, ' ');
			sb.append(pad).append("|");
		}
		write(sb.toString());
		write("\n");
		int len= sb.length();
		for (int i=0; i<len; i++){
			write("-");
		}		
		write("\n");
	}
	/*
	*	подготавливаем стоку для вывода ничего
	* не выводим в поток
	*
	*/	
	public void startRow() throws IOException{
		// nothing to do since we have no prefix for the rows and row is not determined until the first column
	}
	/*
	*	обрабатываем ячейку, дополняем значение пробелами до ширины колонки и выводим
	* его в поток
	* @value - значение ячейки
	* @col - текущая колонка 
	* @colTypPos - позиция колонки для её типа
	*/	
	public void printColumn(Object value, int col, int colTypPos) throws IOException{
		StringBuffer sb= new StringBuffer();
		if (value!=null){
			sb.append(getValue(value).toString());
		}
		// pad out the buffer so it aligns with the column header 
		int size= getColumnSize(col);
		// Values longer than the column size are written whole, not cut off.
		if (sb.length()<size) {
			char[] pad= new char[size -sb.length()];
			Arrays.fill(pad, ' ');
			sb.append(pad);
		}
		// The trailing space takes the place of the header's '|', keeping each cell at size + 1
		// characters.
		sb.append(" ");
		write(sb.toString());
	}
	/*
	*	заканчиваем строку
	*/	
	public void endRow() throws IOException{
		write("\n");
	}
	/*
	*	заканчиваем весь вывод, ничего не выводим
	*/	
	public void end() throws IOException{
		// nothing to end
	}
	@Override
	public void setTableName(String name) {
	}
}
