/*
 * Decides, for each application to launch, which authentication it needs and runs it: none, a
 * certificate check, a CAS login, or both. Certificate checks go through tokenAuthentification,
 * which either runs a bundled keychain helper (when the OS name contains "mac") or asks for a PIN
 * and reads a token, and Certificat.verifyAll judges the certificate. Login checks go through
 * loginAuthentification, which prompts through authentificationCAS until the CAS client returns a
 * non-empty net id or the dialog is left unfilled. Successes are cached in two flags so later
 * launches skip the prompts, and tokenExpired clears the login flag before relaunching the
 * application.
 */
package org.zalmerix.trv.zap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.hc.core5.http.ProtocolException;
import org.zalmerix.trv.zap.CAS.AuthenticationCAS;
import org.zalmerix.trv.zap.Gui.LoginWin;
import org.zalmerix.trv.zap.Ressources.Ressources;
import org.zalmerix.trv.zap.Token.ChooseDialog;
import org.zalmerix.trv.zap.Token.Token;
import org.zalmerix.trv.zap.Token.TokenDialog;
import org.zalmerix.trv.zap.contrib.StreamCtrl;
import org.zalmerix.trv.zap.contrib.StringCtrl;
import org.zalmerix.trv.zap.contrib.SystemCtrl;
import org.zalmerix.trv.zap.json.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authentification {
	private static final Logger LOGGER = LoggerFactory.getLogger(Authentification.class);
	public AuthenticationCAS cas;
	/**
	 * Cached outcome of the last login check, kept for this instance's lifetime; tokenExpired
	 * resets it to false when it drops the session.
	 */
	private boolean loginAuthenticated;
	/**
	 * Cached outcome of the certificate check; once true, nothing shown resets it, so the PIN or
	 * keychain step runs only until it first succeeds.
	 */
	private boolean certAuthenticated;
	private final HashMap<String,String> conf;
	private Token tok;
	/**
	 * Static, so every instance shares it, and each new Authentification resets it to null; it
	 * also serves as the prefill for the next login dialog.
	 */
	private static String login;
	
	
	public Authentification(){
		login = null;
		conf = new HashMap<String,String>();
		// Constants.getInstance throws IllegalStateException until Constants.init has run, so this
		// object can only be built after that.
		conf.put("CAS_SERVICE_URL", Constants.getInstance().valueForKey("CAS_SERVICE_URL"));
		conf.put("CAS_SERVICE_URI", Constants.getInstance().valueForKey("CAS_SERVICE_URI"));
		conf.put("CAS_TGC_NAME", Constants.getInstance().valueForKey("CAS_TGC_NAME"));
		initCAS();
	}

	/**
	 * On IOException the message is shown in a dialog and cas keeps its earlier value, which is
	 * null when this runs from the constructor.
	 */
	public void initCAS(){
		try {
			cas = AuthenticationCAS.getInstance(conf);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),Messages.getString("error.casError") , JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Copies the helper resource to TEMP_DIR/keychain_lister, makes it executable, runs it and
	 * parses one X.509 certificate from its standard output; any exception along the way gives
	 * false.
	 */
	private boolean keychainAuthentification(){
		LOGGER.info("Keychain authentification");
		try{
			ClassLoader cl = Ressources.class.getClassLoader();
			InputStream is = cl.getResourceAsStream("fr/univlr/cri/DockAppli/Ressources/keychain");
			File key	 = new File(Constants.getInstance().valueForKey("TEMP_DIR") + System.getProperty("file.separator") + "keychain_lister");
			// The copied file is removed when the JVM exits, so each run writes it again.
			key.deleteOnExit();
			FileOutputStream os = new FileOutputStream(key);
			StreamCtrl.writeContentToStream(is, os);
			StreamCtrl.forceClose(is);
			StreamCtrl.forceClose(os);
			SystemCtrl.execCommand("chmod 700 " + key.getAbsolutePath());
			Process proc = Runtime.getRuntime().exec(key.getAbsolutePath());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			byte buffer[] = new byte[proc.getInputStream().available()];
			LOGGER.trace("keychain result:" + new String(buffer));
			X509Certificate certif = (X509Certificate)cf.generateCertificate(proc.getInputStream());
			for(int i= 0;i < 1 ;i++){
				// The result of this path is the outcome of Certificat.verifyAll on the parsed
				// certificate.
				Certificat certificat = new Certificat(certif);
				if (certificat.verifyAll()){
					return true;
				}
				else{
					LOGGER.info("certificat invalide");
					return false;
				}
			}
		}
		catch(Exception e){
			LOGGER.trace(e.getMessage());
			return false;
		}
		return false;

	}

	private boolean tokenAuthentification(){

		if (StringCtrl.containsIgnoreCase(SystemCtrl.osName(), "mac")){
			return keychainAuthentification();
		}
		else{
			boolean authenticated = false;
			// Each pass asks for a PIN again, so a certificate that fails verifyAll leads to
			// another prompt rather than an exit; only a cancelled PIN, no certificates or an
			// exception end the loop with false.
			while(!authenticated){
				TokenDialog dial = new TokenDialog(Dock.getInstance().getWin().getFrame());
				if(dial.getPin() != null){
					tok = new Token(dial.getPin());
					tok.start();
					try {
						// Waits for the token thread to finish reading, so getCerts sees its
						// completed result.
						tok.join();
						List<String> aliases = tok.getCerts();
						if (aliases.size() != 0){
							String alias;
							// With several certificates on the token the user picks an alias; with
							// exactly one it is used directly.
							if (aliases.size()>1){
								ChooseDialog cdial = new ChooseDialog(aliases);
								alias = cdial.getChoice();
							}
							else{
								alias = aliases.get(0);
							}
							Certificat certif = new Certificat(tok.getCert(alias));
							authenticated = certif.verifyAll();
						}
						else
							return false;

					} catch (Exception e) {
						LOGGER.trace(e.getMessage());
						return false;
					}
				}
				else
					return false;
			}
			return true;
		}
	}

	/**
	 * When already flagged, the existing CAS session is asked for its net id; a null answer clears
	 * the flag and recurses once into the prompt branch.
	 */
	private boolean loginAuthentification(){
		try {
			if(loginAuthenticated){
				login = cas.getNetId();
				if(login == null)
				{
					loginAuthenticated = false;
					return loginAuthentification();
				}
				return true;
			}
			else{
				// Repeats until CAS returns a non-empty net id; wrong credentials or an exception
				// show an error and prompt again, while an unfilled dialog returns false.
				do{
					HashMap<String, String>credentials = authentificationCAS(login);
					if (credentials == null)
						return false;
					try{
						login = cas.getNetId(credentials.get("login"), credentials.get("password"));
						if(login==null)
							JOptionPane.showMessageDialog(null,Messages.getString("error.invalidCredential"),Messages.getString("error.authError"), JOptionPane.ERROR_MESSAGE);
					}
					catch(Exception e){
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(),Messages.getString("error.authError"), JOptionPane.ERROR_MESSAGE);
					}
				}while(login == null || login.equalsIgnoreCase(""));
			}
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),Messages.getString("error") , JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (ProtocolException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),Messages.getString("error") , JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	/**
	 * Dispatches on withoutAuth, requireCert and requireLogin. For example, with both required,
	 * the certificate cached and no login yet, only the login prompt runs; with neither cached,
	 * the certificate comes first and the login runs only if it succeeds.
	 */
	protected boolean authenticate(Application appli)throws IOException{
		if (appli == null)
			throw new IOException("Application nulle");
	
		LOGGER.info("Authentification ...none:" + appli.withoutAuth() + " certificat:" + appli.requireCert() + " login:" + appli.requireLogin());
		if (appli.withoutAuth())
		{	
			LOGGER.info("aucune");
			return true;
		}
		
		if (appli.requireCert() && !appli.requireLogin())
		{
			LOGGER.info("certificat");
			// Certificate-only mode is refused when the lower-cased OS name matches *mac*, before
			// any cached result is checked.
			if (StringCtrl.like(SystemCtrl.osName().toLowerCase(),"*mac*")){
				JOptionPane.showMessageDialog(null, Messages.getString("error.unavailableMacOsAuthMode"),Messages.getString("error.launchError") , JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (certAuthenticated)
				return true;
			else{
				certAuthenticated = tokenAuthentification();
				return certAuthenticated;
			}
		}
		else if (!appli.requireCert() && appli.requireLogin())
		{
			LOGGER.info("login");
			if (loginAuthenticated)
				return true;
			else{
				loginAuthenticated = loginAuthentification();
				return loginAuthenticated;
			}
		}
		else if (appli.requireCert() && appli.requireLogin())
		{	
			LOGGER.info("login+certificat");
			
			if (certAuthenticated && loginAuthenticated)
				return true;
			else if (!certAuthenticated && !loginAuthenticated){
				certAuthenticated = tokenAuthentification();
				if (certAuthenticated){
					loginAuthenticated = loginAuthentification();
					return certAuthenticated&&loginAuthenticated;
				}
				else
					return false;
			}
			else if (!certAuthenticated){
				certAuthenticated = tokenAuthentification();
				return certAuthenticated;
			}
			else if (!loginAuthenticated){
				loginAuthenticated = loginAuthentification();
				return loginAuthenticated;
			}
		}
		// Reached only when withoutAuth, requireCert and requireLogin are all false, since every
		// combination with a true requirement returns above.
		LOGGER.info("Authentification inconnu pour :" + appli.getName());
		return false;
	}

	/**
	 * Returns a map with keys "login" and "password", or null when the dialog was not filled,
	 * which callers treat as a cancel.
	 */
	public HashMap authentificationCAS(String login){
		final LoginWin logDiag = new LoginWin(Dock.getInstance().getWin().getFrame(),login);
		if(logDiag.isFilled()){
			HashMap<String, String>logpasswd = new HashMap<String, String>();
			logpasswd.put("login", logDiag.getLoginName());
			logpasswd.put("password", logDiag.getPassword());
			return logpasswd;
		}
		return null;
	}

	public String getLogin(){
		return login;
	}

	public void tokenExpired(String token, String applicationName, UUID appId) throws IOException, ProtocolException{
		LOGGER.info("Token " + token + " expired.");

		// The session is dropped only when the current cookie still contains the expired token. A
		// newer cookie, or none, is left as it is.
		boolean isCookieToDelete = cas.getCookie() != null && cas.getCookie().toString().indexOf(token) != -1;
		if (isCookieToDelete) {
			cas.logout();
			loginAuthenticated = false;
			cas.getNetId();	
		} else {
			LOGGER.info("Token has changed, no invalidate to do. Let's go to launch");
		}
		
		// The UUID lookup runs first and the name is the fallback; if neither finds an
		// application, nothing is launched.
		Application application = Dock.getInstance().getLister().getAppliByUUID(appId);
		if (application == null) {
			application = Dock.getInstance().getLister().getAppliByName(applicationName);
		}
		
		if (application == null) {
			LOGGER.info("No Application found for name " + applicationName);
		} else {
			LOGGER.info("Application to relaunch " + application.getName());
			Dock.getInstance().launch(application);
		}
	}

	
}
