package oracle.dbtools.raptor.utils;

/**
 * A net service name and its connect descriptor, from a tnsnames file or a directory server.
 */
public class TCPTNSEntry {
    private final String m_name;
    private final String m_descriptor;

    public TCPTNSEntry(String name, String descriptor) {
        m_name = name;
        m_descriptor = descriptor;
    }

    public String getName() {
        return m_name;
    }

    public String getDescriptor() {
        return m_descriptor;
    }

    /**
     * @return the name, which is what lists show and sort by
     */
    public String toString() {
        return m_name;
    }
}
