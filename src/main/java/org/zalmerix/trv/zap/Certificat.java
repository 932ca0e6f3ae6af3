/*
 * Wraps one X.509 certificate and checks it in four steps that verifyAll chains with short-circuit
 * &&: validity dates, signature by one of two CA certificates loaded from the classpath, absence
 * from two revocation lists fetched from URLs, and the subject's O attribute against a configured
 * value. Resource names, URLs and the expected O value all come from Constants, so Constants must
 * be initialised first. The CA step shows an error dialog when both CAs fail, and the revocation
 * step shows one when the certificate is listed.
 */
package org.zalmerix.trv.zap;

import iaik.x509.CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificat {
	private static final Logger LOGGER = LoggerFactory.getLogger(Certificat.class);
	final X509Certificate cert;

	public Certificat(X509Certificate cert){
		this.cert=cert;
	}

	private boolean verifyDate(){
		try{
			cert.checkValidity();
			LOGGER.info("Date verifie");
		}catch (Exception ex){
			return false;
		}
		return true;
	}

	/**
	 * Any exception on the first CA, including a missing resource, falls through to the second CA;
	 * the error dialog and false come only when both attempts fail.
	 */
	public boolean verifyCA(){
		X509Certificate ac_utilisateur_plus = null, ac_utilisateur = null;
		final CertificateFactory cf = new CertificateFactory();
		final ClassLoader cl = Dock.class.getClassLoader();
		try {
			final InputStream isU = cl.getResourceAsStream(Constants.getInstance().valueForKey("AC_UTILISATEUR"));
			if (isU != null)
				ac_utilisateur = (iaik.x509.X509Certificate)cf.engineGenerateCertificate(isU);
			cert.verify(ac_utilisateur.getPublicKey());
			LOGGER.info("CA verifie");
		} catch (Exception e) {

			try {
				final InputStream isUp = cl.getResourceAsStream(Constants.getInstance().valueForKey("AC_UTILISATEUR_PLUS"));
				if (isUp != null)
					ac_utilisateur_plus = (iaik.x509.X509Certificate)cf.engineGenerateCertificate(isUp);
				cert.verify(ac_utilisateur_plus.getPublicKey());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, Messages.getString("error.unableToCheckRootCert"),Messages.getString("error.certificatError") , JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}


	/**
	 * Both lists are downloaded on every call, and the certificate is re-encoded into the
	 * provider's own type for isRevoked; any exception, such as a network failure, gives false
	 * without a dialog.
	 */
	public boolean verifyCRL(){
		try {
			final URL CRLUtilisateurURL = new URL(Constants.getInstance().valueForKey("CRL_UTILISATEUR_URL"));
			final CertificateFactory cf = new CertificateFactory();
			final X509CRL crlUtilisateur = (X509CRL) cf.engineGenerateCRL(CRLUtilisateurURL.openStream());
			if(crlUtilisateur.isRevoked(new iaik.x509.X509Certificate(cert.getEncoded())))
			{
				JOptionPane.showMessageDialog(null, Messages.getString("error.revokedCert"),Messages.getString("error.certificatError") , JOptionPane.ERROR_MESSAGE);
				return false;
			}
			final URL CRLUtilisateurPlusURL = new URL(Constants.getInstance().valueForKey("CRL_UTILISATEUR_PLUS_URL"));
			final X509CRL crlUtilisateurPlus = (X509CRL) cf.engineGenerateCRL(CRLUtilisateurPlusURL.openStream());
			if(crlUtilisateurPlus.isRevoked(new iaik.x509.X509Certificate(cert.getEncoded()))){
				JOptionPane.showMessageDialog(null, Messages.getString("error.revokedCert"),Messages.getString("error.certificatError") , JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else{
				LOGGER.info("CRL verifié");
				return true;
			}
		}
		catch (Exception e){
			return false;
		}
	}

	public boolean verifyOID(){
		String subject = cert.getSubjectDN().toString();
		// Turning commas into line breaks lets Properties read each RDN as key=value: "CN=x, O=y"
		// becomes "CN=x" and " O=y", and since leading blanks on a line are skipped, O maps to
		// "y".
		subject = subject.replaceAll(",", "\n");
		final ByteArrayInputStream is = new ByteArrayInputStream(subject.getBytes());
		final Properties prop = new Properties();
		try {
			prop.load(is);
			if( prop.getProperty("O").equals(Constants.getInstance().valueForKey("OID")) ) {
				LOGGER.info("OID valide");
				return true;
			}
			else
				LOGGER.info("OID invalide");
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean verifyAll(){
		// The order puts the local checks first, so the revocation downloads happen only after the
		// dates and the CA signature have passed.
		return (verifyDate() && verifyCA() && verifyCRL() && verifyOID());
	}
}
