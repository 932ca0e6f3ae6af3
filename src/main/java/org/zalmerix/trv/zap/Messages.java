/*
 * Looks up interface texts in the messages bundle. A missing key does not throw: it comes back
 * wrapped in exclamation marks, so "title" shows as "!title!".
 */
package org.zalmerix.trv.zap;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Textes de l'interface, lus dans le fichier messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "org.zalmerix.trv.zap.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
