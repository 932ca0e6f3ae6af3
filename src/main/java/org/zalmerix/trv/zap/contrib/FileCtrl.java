package org.zalmerix.trv.zap.contrib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static file helpers. Most catch every Throwable, print it and return false, null, -1 or ""
 * instead of throwing.
 */
public class FileCtrl {
	public static final String SEPARATOR = "/";

	public static boolean existsFile(String path) {
		try {
			return (new File(path)).exists();
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteFile(String filePath) {
		try {
			return (new File(filePath)).delete();
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteFiles(String filesPattern) {
		boolean noErrors = true;
		try {
			String files[] = listDir(getParentDirectory(filesPattern), getFileName(filesPattern), true);
			if (files != null) {
				for (int i = 0; i < files.length; i++) 
					if (!deleteFile(files[i]))
						noErrors = false;
			}
		}catch(Throwable e) {
			e.printStackTrace();
			noErrors = false;
		}			
		return noErrors;
	}

	public static boolean deleteDir(String dirPath, boolean recursive) {
		try {
			File f = new File(dirPath);
			if (!f.isDirectory())
				return false;
			String[] subFiles = f.list();
			// A non-recursive delete only removes an empty directory.
			if (!recursive && subFiles.length > 0)
				return false;
			// cleanDir with true removes the contents first and then the directory itself.
			return recursive ? cleanDir(dirPath, true) : deleteFile(dirPath); 
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deletePath(String path) {
		if (existsFile(path)) {
			return isDirectory(path) ? deleteDir(path, true) : deleteFile(path);
		}
		// A path that does not exist counts as successfully deleted.
		return true;
	}

	public static boolean cleanDir(String dirPath) {
		return cleanDir(dirPath, false);
	}

	private static boolean cleanDir(String dirPath, boolean deleteDir) {
		boolean hasError = false; 
		try {
			File f = new File(dirPath);
			if (!f.isDirectory())
				return false;
			String[] subFiles = f.list();
			String path, absPath;
			absPath = normalizeDirName(dirPath);
			for (int i = 0; i < subFiles.length; i++) {
				// absPath already ends with a separator. A failed child is recorded but does not
				// stop the loop.
				path = absPath+subFiles[i];
				f = new File(path);
				if (f.isDirectory()) {
					if (!cleanDir(path, true))
						hasError = true;
				}
				else if (!deleteFile(path)) 
					hasError = true;
			}
			// The directory is deleted only after its contents, since deleting a non-empty
			// directory fails.
			if (deleteDir)
				if (!(new File(dirPath)).delete())
					hasError = true;

		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
		return !hasError;
	}

	public static String[] listDir(String dirPath) {
		return listDir(dirPath, "*", false);
	}

	public static String[] listDir(String dirPath, String fileNamePattern, boolean useFullPath) {
		try {
			File dir = new File(dirPath);
			if (!dir.isDirectory())
				return null;
	        if (fileNamePattern == null)
	        	fileNamePattern = "*";
			// Names are matched with StringCtrl.like, and a null pattern means "*". With
			// useFullPath each name gets the normalized directory prefix.
			String[] files = dir.list(new FileListFilter(fileNamePattern));
			if (useFullPath) {
				for (int i = 0; i < files.length; i++) 
					files[i] = normalizeDirName(dirPath) + files[i];
			}
			return files;
		} catch(Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Finds all files in dirPath and subDirectories
	 * @param dirPath
	 * @param filePattern (according basic LIKE string comparison)
	 * @param recursive - if true then subdirectories are searched too
	 * @return names of finded files
	 */
	public static Vector findFiles(String dirPath, String filePattern, boolean recursive) {
		Vector files = new Vector();
		Vector subFiles = new Vector();

		Vector v;
		// Full paths are needed so that isDirectory and the recursive call work. The pattern is
		// tested on the bare name only.
		String dirContent[] = listDir(dirPath, "*", true);

		if (dirContent != null) {
			for (int i = 0; i < dirContent.length; i++) {
				if (StringCtrl.like(getFileName(dirContent[i]), filePattern)) 
					files.addElement(dirContent[i]);
				if (recursive && isDirectory(dirContent[i])) {
					v = findFiles(dirContent[i], filePattern, recursive);
					for (int j = 0 ; j < v.size(); j++)
						subFiles.addElement(v.elementAt(j));
				}		
			}
			// Matches in this directory come first, then those of subdirectories. Directories
			// whose name matches are included too.
			for (int i = 0 ; i < subFiles.size(); i++)
				files.addElement(subFiles.elementAt(i));
		}
		return files;
	}

	public static boolean renameFile(String oldPath, String newPath) {
		try {
			File fileSource = new File(oldPath);
			File fileDest = new File(newPath);
			return fileSource.renameTo(fileDest);
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean makeDir(String dirName) {
		try {
			return (new File(dirName)).mkdir();
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Ensure that the path exists. If it is relative then it is created 
	 * from the starting directory. If it is absolute then it is created
	 * from the root (Windows Shares not recognised).
	 * 
	 * The mustExistPath is used to stop the root of path to be created. 
	 * If you don't want to create anything not already in a directory tree
	 * specifiy this param. If it is null then no check is conducted on the 
	 * root directory.
	 * @param path (when path ends with SEPARATOR it will be mkdir also)
	 * @param mustExistPath 
	 * @return true when every directory of the path exists or was created
	 */
	public static boolean makeDirs(String path, String mustExistPath) {
		if (mustExistPath != null) {
			// This is a plain string-prefix test, not a path comparison.
			if (!existsFile(mustExistPath) || !path.startsWith(mustExistPath))
				return false;
		}
		String subPath;
		// "a/b/c" creates "a", "a/b", "a/b/c" in turn. "/x/y" creates "/x", then "/x/y".
		// Backslashes are rebuilt as "/".
		if (path.startsWith(SEPARATOR) || path.startsWith("\\"))
			subPath = SEPARATOR;
		else
			subPath = "";

		Vector vpath = pathToVector(path);
		try {
			for (int i = 0; i < vpath.size(); i++) {
				if (subPath.length() > 0 && !subPath.equals(SEPARATOR))
					subPath += SEPARATOR;
				subPath += (String)vpath.elementAt(i);
				if (!existsFile(subPath)) {
					if (!(new File(subPath)).mkdir())
						return false;
				}
			}
			return true;
		}catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public static long getFileSize(String fileName) {
		try {
			if (!existsFile(fileName))
				return -1;
			return (new File(fileName)).length();
		}catch(Throwable e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static String getFullPath(String fileName) {
		try {
			return (new File(fileName)).getAbsolutePath();
		}catch(Throwable e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getFileName(String path) {
		return getFileName(path, false);
	}

	public static String getFileName(String path, boolean stripExtention) {		
		try {
			path = path.trim();
			// A trailing separator means there is no file name, so "" is returned.
			if (path.endsWith(SEPARATOR) || path.endsWith("\\"))
				return "";
			StringTokenizer st = new StringTokenizer(path,SEPARATOR+"\\");
			while (st.hasMoreTokens()) {
				path = st.nextToken();
			};
			if (path == null)
				return "";
			// The cut is at the first dot: "a.tar.gz" gives "a".
			if (stripExtention && path.indexOf('.') >= 0)
				path = path.substring(0, path.indexOf('.'));
			return path;
		}catch(Throwable e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getParentDirectory(String fullPath) {
		String path = fullPath;		
		try {
			if (path.endsWith(SEPARATOR) || path.endsWith("\\"))
				path = path.substring(0, path.length()-1);
			StringTokenizer st = new StringTokenizer(path,SEPARATOR+"\\");
			while (st.hasMoreTokens()) {
				path = st.nextToken();
			};
			if (path == null || path.length() == 0)
				path = fullPath;
			else {
				// For "/home/u/f.txt" the name "f.txt" is found at 8, so the parent is "/home/u/"
				// before trimming. A bare name such as "f.txt" is in the current directory ".".
				int i = fullPath.lastIndexOf(path);
				if (i > 0)
					path = fullPath.substring(0, i);
				else if (i == 0)
					path = ".";
			}
			// The trailing separator is stripped, except for a one-character root such as "/".
			if (path.length() > 1 && (path.endsWith(SEPARATOR) || path.endsWith("\\")))
				path = path.substring(0, path.length()-1);
			return path;
		}catch(Throwable e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * return a name which does not already exist in dir
	 */
	public static String getNewNameInDir(String dir) {
		// Gives the yyMMddHHmm form, then tries ".0", ".1", … until none exists. dir is joined as
		// is, so it must end with a separator.
		String s = currentDateForName().substring(2);
		int i = 0;
		while (existsFile(dir+s+"."+i))
			i++;
		return s+"."+i;
	}

	/**
	 * return a name which does not already exist in dir
	 */
	public static String getNewNameInDir(String dir, String defaultPrefix) {
		if (dir == null ||  dir.length() == 0)
			dir = "";
		else
			dir = normalizeDirName(dir);
		// The name becomes "report.<epoch millis>". A ".0", ".1", … counter is added only if that
		// name already exists.
		defaultPrefix = defaultPrefix + "." +(new Date().getTime());
		if (!existsFile(dir+defaultPrefix))
			return defaultPrefix;

		int i = 0;
		while (existsFile(dir+defaultPrefix+"."+i))
			i++;
		return defaultPrefix+"."+i;
	}

	/**
	 * Return String with current date and time in form yyyyMMddHHmm
	 */
	private static String currentDateForName() {
		// MONTH is zero-based, hence the +1.
		Calendar cal = new GregorianCalendar();
		String dateText = ""+cal.get(GregorianCalendar.YEAR) +
				StringCtrl.get0Int(cal.get(GregorianCalendar.MONTH)+1,2)+	
				StringCtrl.get0Int(cal.get(GregorianCalendar.DATE),2) +
				StringCtrl.get0Int(cal.get(GregorianCalendar.HOUR_OF_DAY),2) +
				StringCtrl.get0Int(cal.get(GregorianCalendar.MINUTE),2);

		return dateText;
	}

	/**
	 * transforms old_name.old_ext to prefix+old_name+suffix
	 */
	public static String getNewNameFromName(String fileName, String prefix, String suffix, boolean unique) {
		String newName, dir;
		dir = getParentDirectory(fileName);
		newName = "";
		if (prefix != null)
			newName = prefix;
		newName += getFileName(fileName);
		if (suffix != null)
			newName += suffix;

		dir = normalizeDirName(dir);

		// The extension is kept: ("/d/a.txt", "x_", ".bak", false) gives "/d/x_a.txt.bak". With
		// unique, a timestamp is appended as well.
		return unique ? dir+getNewNameInDir(dir, newName) : dir+newName;
	}


	/**
	 * transforms old_name.old_ext to prefix+old_name+suffix and return
	 * "new fullPath" which does not already exist in dir
	 */
	public static String getNewNameFromName(String fileName, String prefix, String suffix) {
		return getNewNameFromName(fileName, prefix, suffix, true);
	}

	/**
	 * Adds the SEPARATOR character to the end of dirName if it is not there already.
	 */
	public static String normalizeDirName(String dirName) {
		if (dirName == null)
			return null;
		// Either separator counts as trailing, but only "/" is ever added.
		return !(dirName.endsWith(SEPARATOR) || dirName.endsWith("\\")) ? dirName + SEPARATOR : dirName; 
	}

	/** 
	 * Checks the parameter file to see if it contains only basic characters
	 * (i.e. 0-9, a-z, A-Z and _ (underscore)
	 * @return true when the name contains only basic characters, false otherwise
	 */
	public static boolean isBasicName(String fileName) {
		return StringCtrl.toBasicString(fileName).equals(fileName); 
	}

	/** 
	 * Checks the parameter path to see if it contains only basic characters
	 * (i.e. 0-9, a-z, A-Z and _ (underscore)
	 * @return true when the path contains only basic characters, false otherwise
	 */
	public static boolean isBasicPath(String path) {
		Vector vpath = pathToVector(path);
		for (int i  = 0; i < vpath.size(); i++)
			if (!isBasicName((String)vpath.elementAt(i)))
				return false;
		return true;
	}

	public static Vector pathToVector(String path) {
		Vector vpath = new Vector();
		// Both separators split the path, and empty segments are dropped, so "a//b" gives [a, b].
		StringTokenizer st = new StringTokenizer(path,"\\/");
		while (st.hasMoreElements())
			vpath.addElement(st.nextToken());
		return vpath;
	}

	public static boolean isAbsolutePath(String path) {
		try {
			return (new File(path)).isAbsolute();
		}
		catch (Throwable e) {
			return false;
		}
	}


	public static boolean isDirectory(String path) {
		try {
			return (new File(path)).isDirectory();
		}
		catch (Throwable e) {
			return false;
		}
	}

	public static class FileListFilter implements FilenameFilter {
		private final String pattern;

		public FileListFilter(String pattern) {
			this.pattern = pattern;
		}	

		@Override
		public boolean accept(File dir, String fileName) {
			return StringCtrl.like(fileName, pattern);
		}	
	}


}
