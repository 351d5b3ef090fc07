// Stand-in for the platform's localized message lookup.
package net.sysaza.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads a message from a resource bundle on the classpath and formats it with MessageFormat. A
 * missing bundle or key gives the key followed by the arguments.
 */
public final class NwMessageUtils {

	private NwMessageUtils() {
	}

	public static String getLocalizedMessage(String bundleName, String key, String... args) {
		return getLocalizedMessage(Locale.getDefault(), bundleName, key, args);
	}

	public static String getLocalizedMessage(Locale locale, String bundleName, String key, String... args) {
		Object[] arguments = args == null ? new Object[0] : args;
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale);
			return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(arguments);
		} catch (MissingResourceException e) {
			return arguments.length == 0 ? key : key + " " + String.join(", ", (String[]) arguments);
		}
	}
}
