package oracle.sql;

import java.sql.Timestamp;

/**
 * Stand-in for the database vendor's DATE value: a date and time to the second.
 */
public class DATE {
  private final Timestamp m_value;

  public DATE(Timestamp value) {
    m_value = value;
  }

  public Timestamp timestampValue() {
    return m_value;
  }
}
