/*
 * Stand-in for IAIK-JCE's software provider iaik.security.provider.IAIK (IAIK-JCE is not served
 * by Maven Central). It registers under the name "IAIK" and offers no algorithm of its own: the
 * project's certificate work goes to the JDK's providers.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	public IAIK() {
		super("IAIK", "1.0", "Stand-in for the IAIK software provider");
	}
}
