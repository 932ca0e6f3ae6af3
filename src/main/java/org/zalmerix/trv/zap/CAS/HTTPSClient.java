/*
 * Wraps one Apache HttpClient instance and its cookie store to build and send one GET or POST at a
 * time. A caller first sets the URL with getMethod or postMethod, then adds form parameters or
 * cookies, then calls the matching execute method, and finally reads and closes the returned
 * response. Redirect handling, compression, retries and connection state are turned off, so a
 * redirect arrives as a response carrying its Location header.
 */
package org.zalmerix.trv.zap.CAS;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.util.VersionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPSClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(HTTPSClient.class);
	/**
	 * Shared by every request of this client; both cookies set by responses and cookies added with
	 * addCookie are sent and returned by getCookies.
	 */
	final BasicCookieStore cookieStore = new BasicCookieStore();
	private final CloseableHttpClient client;
	private ClassicRequestBuilder getMethod;
	private ClassicRequestBuilder postMethod;
	public static final String USER_AGENT = userAgent();
	// Constructor
	public HTTPSClient(URL keystoreURL, String keystorePasswd) throws IOException {
		if (keystoreURL == null) {
			throw new IOException("Impossible de charger le keystore");
		}
			client = HttpClients.custom()
					.disableRedirectHandling()
					.disableContentCompression()
					.disableAuthCaching()
					.disableAutomaticRetries()
					.disableConnectionState()
					.setDefaultCookieStore(cookieStore)
					.setUserAgent(USER_AGENT)
					.build();
	}

	/**
	 * User-Agent envoye par le client HTTP.
	 */
	private static String userAgent() {
		return "Cocktail Zap - "+ VersionInfo.getSoftwareInfo("Apache-HttpClient", "org.apache.hc.client5", HTTPSClient.class.getClassLoader().getClass());
	}

	static String convertStreamToString(InputStream is) {
		// \\A matches only at the start of input, so the single token is the whole stream, decoded
		// with the platform default charset; an empty stream gives an empty string.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}


	public void getMethod(String url) {
		try {
			// A malformed URL is only logged and the earlier builder stays in place; if there was
			// none, the field stays null and executeGetMethod fails.
			getMethod = ClassicRequestBuilder.get().setUri(new URI(url));
		} catch (URISyntaxException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public void postMethod(String url) {
		try {
			postMethod = ClassicRequestBuilder.post().setUri(new URI(url)).setCharset(StandardCharsets.UTF_8);
		} catch (URISyntaxException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public  void addParametersPost(String key, String value) {
		// postMethod must have been called first, or there is no builder to add to.
		postMethod.addParameter(key, value);
	}


	public void addCookie(Cookie cookie) {
		cookieStore.addCookie(cookie);
	}

	public List<Cookie> getCookies() {
		return cookieStore.getCookies();
	}

	public CloseableHttpResponse executeGetMethod() throws IOException {
		return client.execute(getMethod.build());
	}

	public CloseableHttpResponse executePostMethod() throws IOException {
		return client.execute(postMethod.build());
	}

}
