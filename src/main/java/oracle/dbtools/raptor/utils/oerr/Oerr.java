package oracle.dbtools.raptor.utils.oerr;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the cause and action of an error code, such as ORA-00942, in errors.properties beside
 * this class.
 */
public class Oerr {
    private static final Pattern ERROR_CODE = Pattern.compile("[A-Z]{3}-\\d{5}"); //$NON-NLS-1$
    private static final ResourceBundle ERRORS = ResourceBundle.getBundle("oracle.dbtools.raptor.utils.oerr.errors"); //$NON-NLS-1$

    /**
     * @return the cause and action of the first error code in message, each on a line of its own
     *         that starts with a line end
     */
    public String oerr(String message) throws OerrException {
        Matcher code = ERROR_CODE.matcher(String.valueOf(message));
        if (!code.find()) {
            throw new OerrException(message);
        }
        try {
            return "\n" + ERRORS.getString(code.group()); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            throw new OerrException(code.group());
        }
    }
}
