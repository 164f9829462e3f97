package oracle.dbtools.raptor.query;

/**
 * A script variable: its declared type, such as NUMBER, VARCHAR2(20) or CLOB, and its value as
 * text (null when unset).
 */
public class Bind {
	private final String m_type;
	private final String m_value;

	public Bind(String type, String value) {
		m_type = type;
		m_value = value;
	}

	public String getType() {
		return m_type;
	}

	public String getValue() {
		return m_value;
	}
}
