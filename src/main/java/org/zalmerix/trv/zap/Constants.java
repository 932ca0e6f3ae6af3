/*
 * Builds the application's configuration as layered Properties and serves it through one static
 * instance. The constructor loads the bundled config plus version.properties as defaults and
 * copies them into the current set. It then overrides existing keys with command-line values and
 * merges a few keys from a user file in the home directory when that file's VERSION matches or is
 * the accepted older one. Finally the proxy settings are pushed into the JVM system properties.
 * init or update must run before getInstance, which throws otherwise.
 */
package org.zalmerix.trv.zap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.zalmerix.trv.zap.Ressources.Ressources;
import org.zalmerix.trv.zap.contrib.SystemCtrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permet de charger les valeurs constantes du fichier de préférences.
 * <br>
 *
 */
public class Constants {
	/**
	 * Key name shared by the user-file merge and readers of the setting.
	 */
	public static final String USE_JNLPX = "USE_JNLPX";
	private static final Logger LOGGER = LoggerFactory.getLogger(Constants.class);
	private static final String CONFIG = "org/zalmerix/trv/zap/Ressources/ZAP.config";
	private static final String VERSION_PROPERTIES = "version.properties";
	private static final String VERSION = null;
	/**
	 * Set only by restoreValueForKey, from the current DEBUG value.
	 */
	public static int DEBUG;
	public static String SERVER_PORT = "";
	/**
	 * Replaced by each call to init or update; getInstance returns whichever was built last.
	 */
	private static Constants constants;

	/**
	 * Les propriétés par défaut.
	 */
	private final Properties defaultConf;

	/**
	 * Les propriétés actuels de l'application.
	 */
	private Properties currentConf;

	/**
	 * Les propriétés de l'utilisateur.
	 */
	private Properties userConf;

	public Constants(final Arguments arguments) {
		LOGGER.info("Initialisation des paramètres...");
		defaultConf = loadZapConfFromFile(CONFIG);
		final Properties versionConf = loadZapConfFromFile(VERSION_PROPERTIES);
		// The version keys are merged only when both resources loaded; a missing
		// version.properties leaves the defaults without them.
		if (defaultConf != null && versionConf != null) {
			defaultConf.putAll(versionConf);
		}

		// Without the bundled config there are no defaults at all, so the process ends here.
		if (defaultConf == null) {
			LOGGER.info(CONFIG + " fichier corrompu");
			System.exit(0);
		}
		// A copy, so the defaults stay untouched for restoreValues and restoreValueForKey.
		currentConf = (Properties) defaultConf.clone();

		// Must come before the user file is read, because getConfigFileParam uses CONFIG_FILE,
		// which an argument may override.
		surchargeAvecArgumentsVenantDuJnlp(arguments);

		// A missing or unreadable file yields an empty set rather than null; it then fails both
		// version checks and falls to the last branch, so only bundled values and arguments apply.
		userConf = loadUserConfFromFile(getConfigFileParam());
		if (userConf != null) {
			if (isUserVersionOK(getConfigFileParam())) {
				// tout est ok:le fichier de conf a la bonne version
				LOGGER.info("Version correcte : utilisation de la configuration existante");
				updateCurrentConfWithUserConf();
			} else if (isUserVersionCompatible()) {
				// la version du--.config n'a pas evolué depuis la version
				// precedente
				updateUserConf();
				updateCurrentConfWithUserConf();
			} else {
				// la version n'est pas la bonne
				LOGGER.info("Ecriture d'une nouvelle configuration");
			}
		}

		updateSystemProperties();
	}

	/**
	 * Applique la configuration du proxy aux propriétés système.
	 */
	public void updateSystemProperties() {
		// Mise à jour des propriétés système
		if (valueForKey("PROXY") != null) {
			// YES (any case) copies PROXY_HOST and PROXY_PORT to both http and https settings and
			// NON_PROXY to nonProxyHosts; any other value clears both host properties, and a
			// missing PROXY key changes nothing.
			if (valueForKey("PROXY").equalsIgnoreCase("YES")) {
				LOGGER.trace("$$$$$Propertie AVANT" + System.getProperties().toString());
				LOGGER.trace("on set le PROXY");
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("http.proxyHost", valueForKey("PROXY_HOST"));
				System.getProperties().put("http.proxyPort", valueForKey("PROXY_PORT"));
				System.getProperties().put("https.proxyHost", valueForKey("PROXY_HOST"));
				System.getProperties().put("https.proxyPort", valueForKey("PROXY_PORT"));
				System.getProperties().put("http.nonProxyHosts", valueForKey("NON_PROXY"));
				LOGGER.trace("$$$$$Propertie APRES" + System.getProperties().toString());
			} else {
				System.getProperties().put("proxySet", "false");
				System.clearProperty("http.proxyHost");
				System.clearProperty("https.proxyHost");
			}

		}
	}

	public static void init(final Dock dock) {
		constants = new Constants(dock.getArguments());
	}

	public static Constants getInstance() {
		if (constants == null) {
			throw new IllegalStateException("Constants doit être instancié avec le Dock");
		}
		return constants;

	}

	/**
	 * Modifie la configuration courante pour prendre en compte les paramètres
	 * spécifiés au niveau du jnlp
	 *
	 * @param arguments les paramètres de démarrage
	 */
	protected void surchargeAvecArgumentsVenantDuJnlp(final Arguments arguments) {
		// Only keys already in the configuration are overridden, so "-PROXY YES -FOO x" sets PROXY
		// to YES and ignores FOO; Arguments drops "*" values, so "*" keeps the bundled value.
		// Iterating a copy keeps the loop apart from writes to currentConf.
		final Properties currentConfCopy = (Properties)currentConf.clone();
		for (Map.Entry<Object, Object> entry : currentConfCopy.entrySet()) {
			final String key = (String) entry.getKey();
			final String existingArgumentFromJnlp = arguments.get(key);
			if (existingArgumentFromJnlp != null) {
				currentConf.setProperty(key, existingArgumentFromJnlp);
			}
		}
	}

	/**
	 * Resets one key to its bundled value, then re-parses DEBUG, which throws
	 * NumberFormatException if DEBUG is not an integer.
	 */
	public void restoreValueForKey(final String key) {
		if ((defaultConf != null) && (currentConf != null)) {
			final String value = defaultConf.getProperty(key);
			currentConf.setProperty(key, value);
			DEBUG = Integer.parseInt((String) currentConf.get("DEBUG"));
		}
	}

	/**
	 * Replaces the whole current set with a fresh copy of the defaults, discarding argument and
	 * user-file overrides.
	 */
	public void restoreValues() {
		if ((defaultConf != null) && (currentConf != null)) {
			currentConf = (Properties) defaultConf.clone();
		}
	}

	/**
	 * Returns null for an unknown key or before currentConf exists.
	 */
	public String valueForKey(final String key) {
		if (currentConf != null) {
			return currentConf.getProperty(key);
		}
		return null;
	}

	public void setProperty(final String key, final String value) {
		if (currentConf != null) {
			currentConf.setProperty(key, value);
		}
	}

	/**
	 * Charge les paramètres par défaut.
	 * <br>
	 * @return Les paramètres.
	 */
	private Properties loadZapConfFromFile(final String file) {
		// Returns null when the class loader or resource is missing or the read fails; a set that
		// loads gets TEMP_DIR added, so both bundled sets carry it.
		final Properties prop = new Properties();
		final ClassLoader cl = Ressources.class.getClassLoader();
		if (cl == null) {
			LOGGER.info("ClassLoader null");
			return null;
		}
		final InputStream is = cl.getResourceAsStream(file);
		if (is == null) {
			LOGGER.info("InputStream null from " + file);
			return null;
		}
		try {
			prop.load(is);
			is.close();
			prop.setProperty("TEMP_DIR", SystemCtrl.tempDir());
			return prop;
		} catch (Exception e) {
			LOGGER.info("Impossible de lire la configuration depuis " + file);
		}
		return null;
	}

	public String getConfigFileParam() {
		// Joins the home directory, separator and CONFIG_FILE; with home /home/u and CONFIG_FILE
		// .zap this gives /home/u/.zap.
		return System.getProperty("user.home") + System.getProperty("file.separator") + valueForKey("CONFIG_FILE");
	}

	public String getFavorisFile() {
		return System.getProperty("user.home") + System.getProperty("file.separator") + valueForKey("FAVORIS_FILE");
	}

	private void updateCurrentConfWithUserConf() {
		// Only seven keys (DEBUG, the four proxy keys, PBSAUTO and USE_JNLPX) are taken from the
		// user file; other keys there are ignored, and absent ones keep their current values.
		if (userConf.getProperty("DEBUG") != null) {
			currentConf.setProperty("DEBUG", userConf.getProperty("DEBUG"));
		}
		if (userConf.getProperty("PROXY") != null) {
			currentConf.setProperty("PROXY", userConf.getProperty("PROXY"));
		}
		if (userConf.getProperty("PROXY_HOST") != null) {
			currentConf.setProperty("PROXY_HOST", userConf.getProperty("PROXY_HOST"));
		}
		if (userConf.getProperty("PROXY_PORT") != null) {
			currentConf.setProperty("PROXY_PORT", userConf.getProperty("PROXY_PORT"));
		}
		if (userConf.getProperty("NON_PROXY") != null) {
			currentConf.setProperty("NON_PROXY", userConf.getProperty("NON_PROXY"));
		}
		if (userConf.getProperty("PBSAUTO") != null) {
			currentConf.setProperty("PBSAUTO", userConf.getProperty("PBSAUTO"));
		}
		if (userConf.getProperty("USE_JNLPX") != null) {
			currentConf.setProperty(USE_JNLPX, userConf.getProperty(USE_JNLPX));
		}
	}

	public void update(final Dock dock) {
		// Builds a new instance and stores it as the static one; the instance this is called on is
		// left unchanged.
		constants = new Constants(dock.getArguments());
	}

	/**
	 * Verification compatibilite avec version precedente de la conf user
	 * 
	 * Ici ajouter tout changement de valeur de conf qui necessite une nouvelle
	 * user conf version
	 */
	public boolean isUserVersionCompatible() {
		if (userConf.getProperty("VERSION") != null) {
			// "0.4.8" is the only older version accepted; a user file without VERSION is never
			// compatible.
			return userConf.getProperty("VERSION").equals("0.4.8");
		} else {
			// conf utilisateur non versionnée
			return false;
		}
	}

	public void updateUserConf() {
		userConf.setProperty("VERSION", defaultConf.getProperty("VERSION"));
	}

	/**
	 * Verification version (doit etre la meme)
	 */
	private boolean isUserVersionOK(final String file) {
		// Reads the file again on its own and compares VERSION case-insensitively with the bundled
		// one; a file without VERSION makes the comparison throw, which is logged and returns
		// false.
		final Properties prop = new Properties();
		final File confFile = new File(file);
		if (!confFile.exists() || !confFile.canRead()) {
			return false;
		}

		try {
			final FileInputStream fis = new FileInputStream(confFile);
			prop.load(fis);
			fis.close();
			LOGGER.info("Version de zap : " + defaultConf.getProperty("VERSION"));
			LOGGER.info("Version de la conf user : " + prop.getProperty("VERSION"));
			if (prop.getProperty("VERSION").equalsIgnoreCase((String) defaultConf.get("VERSION"))) {
				LOGGER.info("version du fichier de conf OK");
				return true;
			} else {
				LOGGER.info("Différence de version entre " + prop.getProperty("VERSION") + "(user) vers "
						+ defaultConf.get("VERSION") + "(ZAP)");
				return false;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Never returns null: an absent or unreadable file gives an empty set, and a read error is
	 * logged and returns whatever was loaded.
	 */
	private Properties loadUserConfFromFile(final String file) {
		Properties prop = new Properties();
		File confFile = new File(file);

		if (!confFile.exists() || !confFile.canRead()) {
			return prop;
		}
		LOGGER.trace("Lecture du fichier de conf:" + getConfigFileParam());
		try {
			FileInputStream fis = new FileInputStream(confFile);
			prop.load(fis);
			fis.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return prop;
	}

	public boolean isUsingXMLPerso() {
		// True only while the current set equals the defaults entry for entry, that is, no
		// argument, user-file or setProperty override is in effect.
		return currentConf.equals(defaultConf);
	}
}
