/*
 * Small static helpers. getAsString reads a whole URL into one UTF-8 string and closes the stream
 * even on failure. convert turns an Enumeration into a Stream by first copying it into a list.
 */
package org.zalmerix.trv.zap.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Stream;

public class Utils {

	private Utils() {
	}

	/**
	 * Lit tout le contenu d'une URL en UTF-8.
	 */
	public static String getAsString(final URL url) throws IOException {
		try (InputStream is = url.openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static <T> Stream<T> convert(final Enumeration<T> enumeration) {
		return Collections.list(enumeration).stream();
	}
}
