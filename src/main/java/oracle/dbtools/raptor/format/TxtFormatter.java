package oracle.dbtools.raptor.format;

import java.io.IOException;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Translate;

/**
 * Tab-separated output with every value in double quotes. Rows end with the configured line
 * terminator.
 */
public class TxtFormatter extends ResultsFormatter {

	/* Создаём новое результирующее окно вывода
	*	с типом оформления TEXT, расширением формата txt
	*/
	
	public TxtFormatter() {
		
		super("TEXT", Translate.translate(UtilMessages.getString("TxtFormatter.0")), "txt");
	}
	
	/*
	*	Процесс начальной обработки вывода
	*/
	public void start() throws IOException{
		
		int cols= getColumnCount();
		for (int i=1; i<cols; i++){
			String colnm= getColumnName(i);
			if (i>0 && i<cols-1){
				write("\"" + colnm + "\"\t");
			} else {
				write("\"" + colnm + "\"");
			}
		}
		write(getLineTerminator());
	}
	/*
	*	подготовка строки
	*	ничего не выводим в поток
	*/ 
	public void startRow() throws IOException{
		// nothing to do since we have no prefix for the rows
	}
	/*
	*	печать одной колонки
	*	@value - само значение вывода
	* @i - номер текущей колонки вывода
	* @colTypPos - позиция колонки для её типа
	*/
	public void printColumn(Object value, int i, int colTypPos) throws IOException{
		String msg= "";
		char tab= '\t';
		char quotes= '\"';
		// Column 0 is skipped. Column 1 has no leading tab and later columns do, so tabs fall only
		// between fields.
		if (i == 0)
			return;
		if (value != null && i == 1 ) {
			msg= quotes + cleanString(getValue(value).toString()) + quotes;
		}else if (value == null && i == 1){
			// A null value is written as an empty quoted field so the field count stays the same
			// on every row.
			msg= "" + quotes + quotes;	
		} else if (value != null && i >1) {
			msg= "" + tab + quotes + cleanString(getValue(value).toString()) + quotes; 
		} else if (value == null && i>1){
			msg = "" + tab + quotes + quotes;
		}
		write(msg);
}
	/*
	*	передаём значение вывода, строка копируется посимвольно, двойная кавычка удваивается
	*/
	public String cleanString(String value) {
		String ret = "";
		for(int c = 0; c < value.length(); c++) {
		    char ch = value.charAt(c);
		    ret = ch == '"' ? ret + ch + ch : ret + ch;
		}
		return ret;
	}
	/*
	*	заканчиваем вывод строки
	* определяем конец строки на основании переданной системной переменной
	*/
	public void endRow() throws IOException{
		write(getLineTerminator());
	}
	/*
	*	конец всей обработки ничего в вывод не записываем
	*/
	public void end() throws IOException{
		
	}
	@Override
	public void setTableName(String name) {
	}
}
