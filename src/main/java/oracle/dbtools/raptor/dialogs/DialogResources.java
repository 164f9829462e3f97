package oracle.dbtools.raptor.dialogs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Dialog texts by number, read from dialogresources.properties beside this class. 4 is the title
 * of the error dialog, 5 the heading of an error that offers actions.
 */
public class DialogResources {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.dialogs.dialogresources"); //$NON-NLS-1$

    private DialogResources() {
    }

    public static String getString(int key) {
        try {
            return RESOURCE_BUNDLE.getString(String.valueOf(key));
        } catch (MissingResourceException e) {
            return '!' + String.valueOf(key) + '!';
        }
    }
}
