package oracle.dbtools.raptor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Connection texts by number, read from connectionarb.properties beside this class. 37 labels the
 * leading row-number column of a result.
 */
public class ConnectionArb {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.connectionarb"); //$NON-NLS-1$

	private ConnectionArb() {
	}

	public static String getString(int key) {
		try {
			return RESOURCE_BUNDLE.getString(String.valueOf(key));
		} catch (MissingResourceException e) {
			return '!' + String.valueOf(key) + '!';
		}
	}
}
