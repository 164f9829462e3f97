package oracle.dbtools.raptor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The back end's texts, read from utilmessages.properties beside this class.
 */
public class UtilMessages {
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utilmessages"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private UtilMessages() {
	}

	/**
	 * @return the text of the key, or the key between '!' when the bundle lacks it
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
