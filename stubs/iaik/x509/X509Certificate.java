/*
 * Stand-in for IAIK-JCE's iaik.x509.X509Certificate (IAIK-JCE is not served by Maven Central).
 * The certificate is parsed by the JDK's java.security.cert.CertificateFactory, and every query
 * and verification is handed on to the JDK's certificate.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	private final java.security.cert.X509Certificate jdkCert;

	/**
	 * The bytes are parsed by the JDK's default X.509 factory, not by IAIK's own parser, so the
	 * errors raised for bad input are the JDK's.
	 */
	public X509Certificate(byte[] encoded) throws CertificateException {
		this((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded)));
	}

	X509Certificate(java.security.cert.X509Certificate jdkCert) {
		this.jdkCert = jdkCert;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		jdkCert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		jdkCert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return jdkCert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return jdkCert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return jdkCert.getIssuerDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return jdkCert.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return jdkCert.getSubjectDN();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return jdkCert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return jdkCert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return jdkCert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return jdkCert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return jdkCert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return jdkCert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return jdkCert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return jdkCert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return jdkCert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return jdkCert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return jdkCert.getKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return jdkCert.getBasicConstraints();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return jdkCert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return jdkCert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return jdkCert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return jdkCert.getExtensionValue(oid);
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return jdkCert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		jdkCert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		jdkCert.verify(key, sigProvider);
	}

	@Override
	public PublicKey getPublicKey() {
		return jdkCert.getPublicKey();
	}

	@Override
	public String toString() {
		return jdkCert.toString();
	}
}
