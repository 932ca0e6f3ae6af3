/*
 * Stand-in for IAIK-JCE's iaik.x509.CertificateFactory (IAIK-JCE is not served by Maven Central).
 * Only the members that the project calls; parsing is handed on to the JDK's
 * java.security.cert.CertificateFactory.
 */
package iaik.x509;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class CertificateFactory {

	private final java.security.cert.CertificateFactory jdkFactory;

	public CertificateFactory() {
		try {
			jdkFactory = java.security.cert.CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new IllegalStateException(e);
		}
	}

	public Certificate engineGenerateCertificate(InputStream is) throws CertificateException {
		return new X509Certificate((java.security.cert.X509Certificate) jdkFactory.generateCertificate(is));
	}

	/**
	 * Gives the JDK's CRL object, not IAIK-JCE's own X509CRL.
	 */
	public CRL engineGenerateCRL(InputStream is) throws CRLException {
		return jdkFactory.generateCRL(is);
	}
}
