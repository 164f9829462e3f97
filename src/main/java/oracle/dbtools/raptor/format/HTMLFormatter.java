package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Types;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.utils.Translate;

/**
 * Writes a standalone HTML page. Its script lets the reader filter table rows by a search term.
 */
public class HTMLFormatter extends ResultsFormatter {
	private boolean _result = true;
	private static final String HEADER = "<html><head>\n" //$NON-NLS-1$
			+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=@@ENCODING@@\">\n" //$NON-NLS-1$
			+ "<!-- base href=\"http://devhost.example:7778/pls/app/\" -->\n"  //$NON-NLS-1$
			+ "<style type=\"text/css\">\n"  //$NON-NLS-1$
			+ "table {\n"  //$NON-NLS-1$
			+ "background-color:#F2F2F5;\n"  //$NON-NLS-1$
			+ "border-width:1px 1px 0px 1px;\n"  //$NON-NLS-1$
			+ "border-color:#C9CBD3;\n"  //$NON-NLS-1$
			+ "border-style:solid;\n"  //$NON-NLS-1$
			+ "}\n"  //$NON-NLS-1$
			+ "td {\n"  //$NON-NLS-1$
			+ "color:#000000;\n"  //$NON-NLS-1$
			+ "font-family:Tahoma,Arial,Helvetica,Geneva,sans-serif;\n"  //$NON-NLS-1$
			+ "font-size:9pt;\n"  //$NON-NLS-1$
			+ "background-color:#EAEFF5;\n"  //$NON-NLS-1$
			+ "padding:8px;\n"  //$NON-NLS-1$
			+ "background-color:#F2F2F5;\n"  //$NON-NLS-1$
			+ "border-color:#ffffff #ffffff #cccccc #ffffff;\n"  //$NON-NLS-1$
			+ "border-style:solid solid solid solid;\n"  //$NON-NLS-1$
			+ "border-width:1px 0px 1px 0px;\n"  //$NON-NLS-1$
			+ "}\n"  //$NON-NLS-1$
			+ "th {\n"  //$NON-NLS-1$
			+ "font-family:Tahoma,Arial,Helvetica,Geneva,sans-serif;\n"  //$NON-NLS-1$
			+ "font-size:9pt;\n"  //$NON-NLS-1$
			+ "padding:8px;\n"  //$NON-NLS-1$
			+ "background-color:#CFE0F1;\n"  //$NON-NLS-1$
			+ "border-color:#ffffff #ffffff #cccccc #ffffff;\n"  //$NON-NLS-1$
			+ "border-style:solid solid solid none;\n"  //$NON-NLS-1$
			+ "border-width:1px 0px 1px 0px;\n"  //$NON-NLS-1$
			+ "white-space:nowrap;\n"  //$NON-NLS-1$
			+ "}\n"  //$NON-NLS-1$
			+ "</style>\n"  //$NON-NLS-1$
			+ "<script type=\"text/javascript\">\n"  //$NON-NLS-1$
			+ "window.apex_search = {};\n"  //$NON-NLS-1$
			+ "apex_search.init = function (){\n"  //$NON-NLS-1$
			+ "\tthis.rows = document.getElementById('data').getElementsByTagName('TR');\n"  //$NON-NLS-1$
			+ "\tthis.rows_length = apex_search.rows.length;\n"  //$NON-NLS-1$
			+ "\tthis.rows_text =  [];\n"  //$NON-NLS-1$
			+ "\tfor (var i=0;i<apex_search.rows_length;i++){\n"  //$NON-NLS-1$
			+ "        this.rows_text[i] = (apex_search.rows[i].innerText)?apex_search.rows[i].innerText.toUpperCase():apex_search.rows[i].textContent.toUpperCase();\n"  //$NON-NLS-1$
			+ "\t}\n"  //$NON-NLS-1$
			+ "\tthis.time = false;\n"  //$NON-NLS-1$
			+ "}\n"  //$NON-NLS-1$
			+ "\n"  //$NON-NLS-1$
			+ "apex_search.lsearch = function(){\n"  //$NON-NLS-1$
			+ "\tthis.term = document.getElementById('S').value.toUpperCase();\n"  //$NON-NLS-1$
			+ "\tfor(var i=0,row;row = this.rows[i],row_text = this.rows_text[i];i++){\n"  //$NON-NLS-1$
			+ "\t\trow.style.display = ((row_text.indexOf(this.term) != -1) || this.term  === '')?'':'none';\n"  //$NON-NLS-1$
			+ "\t}\n"  //$NON-NLS-1$
			+ "\tthis.time = false;\n"  //$NON-NLS-1$
			+ "}\n"  //$NON-NLS-1$
			+ "\n"  //$NON-NLS-1$
			+ "apex_search.search = function(e){\n"  //$NON-NLS-1$
			+"    var keycode;\n" //$NON-NLS-1$
			+"    if(window.event){keycode = window.event.keyCode;}\n" //$NON-NLS-1$
			+"    else if (e){keycode = e.which;}\n" //$NON-NLS-1$
			+"    else {return false;}\n" //$NON-NLS-1$
			+"    if(keycode == 13){\n" //$NON-NLS-1$
			+"\t\tapex_search.lsearch();\n" //$NON-NLS-1$
			+"\t}\n" //$NON-NLS-1$
			+"    else{return false;}\n" //$NON-NLS-1$
			+"}</script>\n" //$NON-NLS-1$
			+ "</head><body onload=\"apex_search.init();\">\n" //$NON-NLS-1$
			+ "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n"  //$NON-NLS-1$
			+ "<tbody><tr><td><input type=\"text\" size=\"30\" maxlength=\"1000\" value=\"\" id=\"S\" onkeyup=\"apex_search.search(event);\" /><input type=\"button\" value=\"Search\" onclick=\"apex_search.lsearch();\"/> \n"  //$NON-NLS-1$
			+ "</td></tr>\n"  //$NON-NLS-1$
			+ "</tbody></table>\n"  //$NON-NLS-1$
			+ "<br>\n"  //$NON-NLS-1$
			+ "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"; //$NON-NLS-1$

	public HTMLFormatter() {
		super("HTML", Translate.translate(UtilMessages.getString("HTMLFormatter.0")), "htm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void start() throws IOException {
		// The charset in the meta tag must match the encoding the output is written in, or
		// non-ASCII text will display wrongly.
		write(HEADER.replace("@@ENCODING@@", getEncode())  + getLineTerminator()); //$NON-NLS-1$
		write("<tr>"); //$NON-NLS-1$
		int col=getColumnCount();
		// Column 0 is left out of the header, matching printColumn while _result is true.
		for (int i = 1; i < col; i++) {
			String colnm = getColumnName(i);
			write("\t<th>" + escape(String.valueOf(colnm)) + "</th>" + getLineTerminator()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Data rows must go inside this tbody. apex_search.init collects only these TR elements
		// for filtering.
		write("</tr>\n<tbody id=\"data\">\n"+ getLineTerminator()); //$NON-NLS-1$
	}

	public void startRow() throws IOException {
		write("\t<tr>" + getLineTerminator()); //$NON-NLS-1$
	}

	public void printColumn(Object o, int index, int col_index) throws IOException {

		// Index 0 is skipped only while _result is true. After setResult(false) it is written as a
		// cell.
		if (index == 0 && _result)
			return;
		// Only NUMERIC is right-aligned. Other numeric JDBC types are written as plain cells.
		if (super.getDataType(index)==Types.NUMERIC) {
			write("<td align=\"right\">"); //$NON-NLS-1$
		} else {
			write("<td>"); //$NON-NLS-1$
		}
		if (o != null) {
			write(escape(getValue(o).toString()));
		} else {
			// A non-breaking space keeps an empty cell rendered with its padding and borders.
			write("&nbsp;"); //$NON-NLS-1$
		}
		write("</td>" + getLineTerminator()); //$NON-NLS-1$
	}

	private String escape(String value) {
		// & must be replaced first. Otherwise the & in entities added later would be escaped
		// again, e.g. &lt; would become &amp;lt;.
		String val = value.replace("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("'", "&#39;"); //$NON-NLS-1$ //$NON-NLS-2$
		return val;
	}

	public void endRow() throws IOException {
		write("\t</tr>" + getLineTerminator()); //$NON-NLS-1$
	}

	public void end() throws IOException {
		// The query text is escaped and placed in an HTML comment after the table. String.valueOf
		// turns a null query into "null".
		write( "</tbody></table><!-- SQL:\n" + escape(String.valueOf(getWrapper().getSQL())) + "--></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void setResult(boolean b) {
		_result = b;
	}   
 
	public void setTableName(String name) {
	}
 
	
}
