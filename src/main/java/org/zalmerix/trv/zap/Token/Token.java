/*
 * Opens the hardware token's PKCS#11 key store with a PIN and lists the certificate aliases whose
 * names start with "ac-". The constructor registers the IAIK provider and loads the store into ks.
 * run, executed as the thread body, fills aliases from that store. getCerts returns null until run
 * has finished, so callers must start the thread and wait for it before calling getCerts. When the
 * object is finalized, it unregisters the IAIK provider.
 */
package org.zalmerix.trv.zap.Token;

import iaik.security.provider.IAIK;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.zalmerix.trv.zap.misc.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Token extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(Token.class);

	private KeyStore ks;
	private IAIK iaikSoftwareProvider_;
	private String login;
	private List<String> aliases;

	public Token(char[] pin) {
		try {
			iaikSoftwareProvider_ = new IAIK();
			Security.addProvider(iaikSoftwareProvider_);
			// Le pilote PKCS#11 du token est lu par le fournisseur SunPKCS11 du JDK.
			final Provider pkcs11 = Security.getProvider("SunPKCS11")
					.configure("--name=ZAP\nlibrary=" + TokenDialog.getDriverName());
			// The store is bound to the configured SunPKCS11 instance. The library path comes from
			// the PKCS11_DRIVER setting read through TokenDialog.
			ks = KeyStore.getInstance("PKCS11", pkcs11);
			// A null stream is the usual way to load a PKCS#11 store. The PIN logs in to the
			// token.
			ks.load(null, pin);
		} catch (Exception e) {
			// Failures are only logged. In that case ks can remain null, and the constructor still
			// returns normally.
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		try {
			aliases = Utils.convert(ks.aliases()).filter(a -> a.startsWith("ac-")).collect(Collectors.toList());
		} catch (KeyStoreException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public List<String> getCerts() {
		return aliases;
	}


	public X509Certificate getCert(String alias) throws KeyStoreException {

		// An empty alias returns null without querying the store.
		if (!alias.equalsIgnoreCase("")) {
			return (X509Certificate) ks.getCertificate(alias);
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			Security.removeProvider(iaikSoftwareProvider_.getName());
		} finally {
			super.finalize();
		}
	}

}
