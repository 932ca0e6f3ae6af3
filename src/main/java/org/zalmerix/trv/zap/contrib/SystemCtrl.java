package org.zalmerix.trv.zap.contrib;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.Hashtable;

/**
 * Classe de controle du systeme.
 */

public class SystemCtrl {
	
	public static final int SYSTEM_MAC_OS = 3;

	public static final int SYSTEM_WIN_NT = 2;
	
	private static int systemId  = -1;
	
	private static Hashtable sysEnvDico;

	
	/**
	 * Identifiant du systeme sur lequel on se trouve. Par defaut (ni Windows
	 * ni Mac OS), l'id est 0.
	 */
	public static int systemId() {
		
		// Computed once and cached. 1 is Windows 9x/ME, 2 is any other Windows, 3 is Mac OS, 0 is
		// everything else.
		if (systemId == -1) {
			if (osName().startsWith("Windows 9") || osName().startsWith("Windows ME")) {
				systemId = 1;
			} else if (osName().startsWith("Windows")) {
				systemId = SYSTEM_WIN_NT;					
			} else if (osName().startsWith("Mac OS")) {
				systemId = SYSTEM_MAC_OS;
			} else {
				systemId = 0;
			}
		}
		return systemId;
	}
	
	/**
	 * Retourne les variables d'environnement du JDK
	 * 
	 * @return Liste de chaines
	 */
	public static Hashtable javaEnv() {
		return System.getProperties();
	}

	/**
	 * Retourne les variables d'environnement systeme
	 * 
	 * @return Liste de chaines
	 */
	public static Hashtable systemEnv() {
		// Cached after the first call, even when it fails; errors leave an empty table, and the
		// command is never rerun.
		if(sysEnvDico == null) {
			sysEnvDico = new Hashtable();
			try	{
				sysEnvDico = stringToDico(execCommand(getSystemEnvCommand()));
			}
			catch (Exception e) 
			{
			}
		}
		return sysEnvDico;
	}


	/**
	 * Execute une commande que l'appelant fournit au systeme et retourne sa
	 * sortie standard.
	 * 
	 * @param command Commande systeme sous forme de chaine
	 * 
	 * @return Sortie standard de la commande (format String)
	 * 
	 * @throws IOException
	 */
	public static String execCommand(String command) throws IOException {
		final BufferedReader reader;
		final StringBuffer result = new StringBuffer();
		// Only stdout is read; stderr is never drained and the process is not waited for.
		final Process proc = Runtime.getRuntime().exec(commandForCommand(command));
		reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line;
		
		while((line = reader.readLine()) != null) {
			result.append(line).append("\n");
		}

		return result.toString();
	}

	/**
	 * Retourne la valeur d'une variable d'environnement Systeme
	 * 
	 * @param Variable
	 * @return
	 */
	public static String systemVariable(String variable) {
		return (String) systemEnv().get(variable);
	}	

	/**
	 * Transforme une liste de chaines au format variable=valeur en dictionnaire.
	 * 
	 * @param lines
	 * 
	 * @return
	 */
	private static Hashtable stringToDico(String lines) {
		Hashtable dico = new Hashtable();
		try	{
			final BufferedReader reader = new BufferedReader(new StringReader(lines));
			String line;
			int i;
			while ((line = reader.readLine()) != null) {
				// Splits at the first "=", so values may contain "="; lines with no key are
				// skipped.
				i = line.indexOf("=");
				if (i > 0) {
					String key = line.substring(0, i);
					String value = line.substring(i + 1);
					dico.put(key, value);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dico;
	}	

	/**
	 * Retourne "env" ou "set" selon le systeme ("set" pour Windows).
	 * 
	 * @return
	 */
	private static String getSystemEnvCommand()
	{
		String commande = "env";
		// Windows shells list the environment with "set"; other systems use "env".
		if (systemId() == 1 || systemId() == SYSTEM_WIN_NT) {
			commande = "set";
		}
		return commande;
	}

	/**
	 * Retourne le nom de l'operating system
	 * 
	 * @return
	 */
	public static String osName() {
		return System.getProperty("os.name");
	}

	/**
	 * Retourne la version de l'operating system
	 * 
	 * @return
	 */
	public static String osVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Retourne le nom de l'utilisateur
	 * 
	 * @return
	 */
	public static String userName() {
		return System.getProperty("user.name");
	}

	/**
	 * Retourne le repertoire temporaire systeme
	 * 
	 * @return Absolute path to the temp dir, OR null
	 */
	public static String systemTempDir() {
		// Order of lookup: the JVM property, TMP, TEMP, then common directories that pass a write
		// test. Returns null when none works.
		String tmp;
		
		/* Permet de definir un repertoire autre que celui du systeme. */
		tmp = System.getProperty("java.io.tmpdir");
		
		if (tmp == null) {
			tmp = systemVariable("TMP");
		}
		if (tmp == null) {
			tmp = systemVariable("TEMP");
		}
		if (tmp != null) {
			return tmp;
		}

		// Sur un systeme NON Windows, je teste avec le/les repertoires systemes
		// usuels:
		if ((systemId() != 1) && (systemId() != SYSTEM_WIN_NT))	{
			tmp = "/tmp";
			if (testTempDir(tmp)) {
				return tmp;
			}

			tmp = "/var/tmp";
			if (testTempDir(tmp)) {
				return tmp;
			}
		} else { //  Si le systeme est Windows
			if (testTempDir("C:\\Temp")) {
				return "C:\\Temp";
			}

			tmp = systemVariable("windir");
			if (tmp == null) {
				tmp = systemVariable("SystemRoot");
			}
			if (tmp == null) {
				tmp = "C:\\Windows\\";
			}
			// normalizePath adds the separator only if the directory exists; otherwise "Temp" is
			// glued straight on.
			tmp = normalizePath(tmp) + "Temp";
			
			if (testTempDir(tmp)) {
				return tmp;
			}

			tmp = "C:\\WINNT\\Temp";
			if (testTempDir(tmp)) {
				return tmp;
			}
		}
		return null;
	}
	
	/**
	 * Renvoie le chemin du repertoire temporaire avec des separateurs "/"
	 * 
	 * @return
	 */
	public static String tempDir() {
		// systemTempDir may return null, which replace does not accept.
		return StringCtrl.replace(systemTempDir(),"\\","/");
	}	

	private static String normalizePath(String path) {
		File f = new File(path);
		/*  Si c'est un directory, je m'assure de la <file.separator> finale  */
		if (f.isDirectory() &&
				!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		return path;
	}

	/**
	 * Test si un directory a passe en parametre peut et est ecrit. 
	 * 
	 * @param path
	 * 
	 * @return
	 */
	private static boolean testTempDir(String path) {
		File f = new File(path);
		if (f.exists()) {
			// The directory counts as usable only if a probe file can be written there and
			// deleted; any error means unusable.
			path = normalizePath(f.getAbsolutePath()) + 
					"tmp_SystemCtrl_testTempDir";
			try {
				f = new File(path);
				if (f.exists()) {
					f.delete();
				}
				
				BufferedWriter w = new BufferedWriter(new FileWriter(path));
				w.write("This is a test file.");
				w.close();
				f.delete();
				return true;
			}
			catch (Throwable e) {
				// Je ne veux rien apprendre de l'erreur.
			}
		}
		return false;
	}

	/** 
	 * Ouvre le fichier passe en parametre dans une browser ou dans une application
	 * 
	 * @param filePath Chemin d'acces du fichier
	 * 
	 * @return Message d'erreurs eventuel si on n'arrive pas a ouvrir le fichier
	 */
	public static String openFile(String filePath)
	{
		if(filePath.indexOf(":/") > 1) {
			return openFileInBrowser(filePath);
		}
		else {
			return openFileInSystem(filePath);
		}
	}

	/** 
	 * Ouvre le fichier specifie dans la premiere application trouvee associee au
	 * format systeme.
	 * 
	 * @param path Le chemin du fichier a afficher.
	 */
	public static String openFileInSystem(String path)
	{
		String result = null;
		try	{
			File f = new File(path);
			if (f.exists() == false) {
				result = "Fichier n'existe pas :\n" + path;
			} else {
				path = f.getAbsolutePath();
				if ((systemId() == 1) || (systemId() == SYSTEM_WIN_NT))	{
					Desktop.getDesktop().open(new File(path));
				}
				else if (systemId() == SYSTEM_MAC_OS)	{
					Runtime.getRuntime().exec(new String[] {"open", path});
				}
				else {
					// On other systems the file is opened in the browser as a file URL with a
					// leading slash.
					path = StringCtrl.replace(path,"\\","/");
					if(!path.startsWith("/")) {
						path = "/" + path;
					}
					path = "file://" + path;
					result = openFileInBrowser(path);
				}
			}
		}
		catch (Throwable e)  {
			result = getExceptionMessage(e);
		}		
		return result;
	}	

	public static String openFileInBrowser(String url)
	{
		try	{
			Desktop.getDesktop().browse(new URI(url));
			return null;
		}
		catch (Exception e)	{
			return getExceptionMessage(e);
		}
	}

	/**
	 * The class name is always given, with ": message" only when a message exists.
	 */
	private static String getExceptionMessage(Throwable ex)
	{
		String message = ex.getClass().getName();
		if (ex.getMessage() != null) {
			message = message + " : " + ex.getMessage();
		}
		return message;
	}
	
	private static String commandForCommand(String command) {
		// Windows needs a shell prefix so built-ins such as "set" can run.
		if (systemId() == 1) {
			return "command /C " + command;
		} else if (systemId() == SYSTEM_WIN_NT) {
			return "cmd /Y /C " + command;
		}
		
		return command;
	}
}
