package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.UtilMessages;
import oracle.dbtools.raptor.controls.IProgressFeedback;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.Log;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.raptor.utils.Translate;
import oracle.ide.Ide;
import oracle.ide.config.EnvironOptions;
import oracle.ide.dialogs.ProgressException;
import oracle.ide.dialogs.ProgressRunnable;

/**
 * Base for the result exporters. Subclasses emit text through write() and take column data from
 * the wrapper set by setDataProvider, so that must be set before print or any column getter is
 * used.
 */
public abstract class ResultsFormatter implements IResultFormatter {
	protected int _format;
	protected OutputStreamWriter _out;
	protected IProgressFeedback _feedback;
	protected String _type;
	protected String _filter;
	protected String _ext;
	protected Boolean _prompt= false;
	private int _max_rows_allowed= -1;
	protected String _nullValue= "";
	private boolean _interrupt= false;
	private OutputStream _outStream;
	private ResultsFormatterWrapper m_wrapper;
	private String _enc;
	private String _EOLChars;
	
	public String getEncode() {
		return _enc;
	}

	public void setEncode(String encode) {
		this._enc = encode;
	}

	public Boolean getPromptForTable() {
		return _prompt;
	}


	public void setPromptForTable(Boolean prompt) {
		this._prompt = prompt;
	}

	public ResultsFormatter(String type, String filter, String ext) {
		this._type= type;
		this._ext= ext;
		this._filter= filter;
	}
	
	public String getType() {
		return _type;
	}

	public String getExt() {
		return _ext;
	}

	public String getFilter() {
		return _filter;
	}
	/**
	 * assign the data provider that will provide the actual data to format
	 * @param wrapper
	 */
	public void setDataProvider(ResultsFormatterWrapper wrapper){
		m_wrapper = wrapper;
		// Links the wrapper back to this formatter so it can drive the subclass callbacks while
		// printing.
		m_wrapper.setParent(this);
	}
	/**
	 * get the ResultsFormaterWrapper that is providing the data for formatting
	 */
	protected ResultsFormatterWrapper getWrapper(){
		return m_wrapper;
	}
	
	/**
	 * get the column name.
	 * @param columnIndex
	 * @return
	 */
	protected String getColumnName(int columnIndex){
		return m_wrapper.getColumnName(columnIndex);
	}

	/**
	 * get the maximum size of the column.
	 * @param columnIndex
	 * @return
	 */
	protected int getColumnSize(int columnIndex){
		return m_wrapper.getColumnSize(columnIndex); 
	}

	/**
	 * get the number of columns in the result set
	 * @return
	 */
	protected int getColumnCount(){
		return m_wrapper.getColumnCount();
	}

	public void print(OutputStreamWriter Out) {
		_out= Out;
		print();
	}
	/**
	 * has the ability to run on it own without a execution engine driving 
	 */
	public void printWithDialog(){
		//note there is no destinction between abort and finished.
		final ResultsFormatter finalFormatter= this;
		ProgressRunnable pr= new ProgressRunnable() {

			@Override
			protected void doCancel() {
				super.doCancel();
				// the print may not have been kicked off yet, so we just set interrupt
				finalFormatter.interrupt();
			}
			
			protected Object doWork() throws Exception {
				finalFormatter.print();
				// print() only flushes, so the writer, when there is one, is closed here once the
				// background work ends.
				if (_out != null) {
					_out.close();
				}
				return null;
			}
		};
		// Replaces any feedback set earlier, so progress text goes to the status log while the
		// dialog runs.
		finalFormatter.setFeedback(new IProgressFeedback() {
			public void feedback(String text) {
				Log.status(text);
			}
		});
		//would prefer this to be just an image
		pr.setTitle(Translate.translate(UtilMessages.getString("ResultsFormatter.1")));
		pr.setCancelable(true);
		try {
			pr.start(true);
		} catch (ProgressException ex) {
			// A failure to start the progress dialog is only logged, and nothing is printed.
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
		}	

	}
	/**
	 * print the data based on the setDataProvider
	 * @return the rows the wrapper wrote
	 */
	public int print(){
		// Exceptions from the wrapper or the flush go to ExceptionHandler and are not thrown to
		// the caller.
		int result= 0;
		try {
			result= m_wrapper.print();
			// No writer exists when neither a writer nor a stream with an encoding was set.
			if (_out != null) {
				_out.flush();
			}
		}catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return result;
	}
	/**
	 * safe version of write that ignores null strings. avoids null pointers
	 * @param aString
	 * @throws IOException
	 */
	protected void write(String aString) throws IOException{
		if (aString != null)
			_out.write(aString);
	}

	public void log(String aString) {
		if (_feedback != null)
			_feedback.feedback(aString);
	}

	public OutputStreamWriter getOutWriter() {
		return _out;
	}

	public void setOutWriter(OutputStreamWriter Out) {
		_out= Out;
	}

	public OutputStream getOutputStream() {
		return _outStream;
	}

	public void setOutputStream(OutputStream Out) {
		_outStream= Out;
		// A writer is built only when an encoding is already set, so call setEncode before this.
		// Without one, _out keeps its previous value.
		if(_enc!=null) {
			try {
				_out= new OutputStreamWriter(Out, _enc);
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name falls back to the platform default charset.
				_out= new OutputStreamWriter(Out);
			}
		}
	}

	public IProgressFeedback getFeedback() {
		return _feedback;
	}


	public void setFeedback(IProgressFeedback aFeedback) {
		_feedback= aFeedback;
	}

	public void interrupt() {
		_interrupt= true;
	}

	public boolean isInterrupted() {
		return _interrupt;
	}
	/**
	 * @see	ResultsFormatterWrapper#getValue(Object)
	 * @param value
	 * @return	either the same Datum object passed in or the Java equivalent
	 */
	protected Object getValue(Object value) {
		return m_wrapper.getValue(value);
	}
	/**
	 * @param i (1 based)
	 * @see	ResultsFormatterWrapper#getDataType(int)
	 * @return jdbc data type
	 */
	public int getDataType(int i) {
		// Returns -1 when the wrapper throws SQLException.
		int result= -1;
		try {
			result= m_wrapper.getDataType(i);
		} catch (SQLException e) {
		}
		return result;
	}
	
	public String getTimeStampFormat(){
		return NLSUtils.getTimeStampFormat(m_wrapper.getConnection());
	}

	public String getTimeStampTZFormat(){
		return NLSUtils.getTimeStampWithTimeZoneFormat(m_wrapper.getConnection());
	}

	public String getDateFormat(){
		return NLSUtils.getDateFormat(m_wrapper.getConnection());
	}
	
	public String getFormattedDATE(Object value) {
		// The value must be a date the wrapper hands in. Any other type throws ClassCastException.
		return NLSUtils.format(m_wrapper.getConnection(), (Date) getValue(value), getDateFormat());
	}

	public String getFormattedTIMESTAMP(Object value) {
		return NLSUtils.format(m_wrapper.getConnection(), (Date) getValue(value), getTimeStampFormat());
	}
	
	public Connection getConnection(){
		return m_wrapper.getConnection();
	}
	
	public String getLineTerminator(){
		// Computed once and cached, so later changes to the IDE setting are not seen by this
		// formatter.
		if (_EOLChars == null){
			if (Ide.isRunning()){
				EnvironOptions settings =
				(EnvironOptions)Ide.getSettings().getData("environment-options");
				int lineTerminatorInt = 
				settings.getLineTerminator();
				 
				// 1 = DOS, 3 = MacOS, 2 = Unix
				if(lineTerminatorInt == 1){
					_EOLChars = "\r\n";
				}
				else if(lineTerminatorInt == 3){
					_EOLChars = "\r";
				}
				else if(lineTerminatorInt == 2){
					_EOLChars = "\n";
				}
				else{				
					// Unrecognised codes, and runs outside the IDE, use the JVM line separator.
					_EOLChars = System.getProperty("line.separator");
				}
			}else{
				_EOLChars = System.getProperty("line.separator");
			}
		}
		return _EOLChars;
	}

}
