/*
 * Static facade that forwards messages to a pluggable ILog, set through setLogImpl, and drops them
 * silently while none is set.
 */
package oracle.dbtools.raptor.utils;

public class Log {
    private static ILog s_log;

    public static void setLogImpl(ILog impl) {
        s_log = impl;
    }

    public static void log(String s) {
        if (s_log != null) {
            // A newline is added for log messages; status messages pass through unchanged.
            s_log.log(s + "\n");
        }
    }

    public static void status(String s) {
        if (s_log != null) {
            s_log.status(s);
        }
    }

    public interface ILog {
        public void log(String msg);

        public void status(String message);
    }

}
