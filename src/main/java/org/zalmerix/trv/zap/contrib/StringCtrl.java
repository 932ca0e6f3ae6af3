package org.zalmerix.trv.zap.contrib;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Classe utilitaire de controle des chaines de caracteres.
 */
public class StringCtrl {
	private static final String emptyString = "";

	/**
	 * Compare une chaine a un modele avec les caracteres jockers * et ? 
	 * 
	 * @return True si la chaine et le modele correspondent 
	 */
	public static boolean like(String chain, String pattern) {
		if ((chain == null || pattern == null)) {
			return false;
		}
		// Delimiters are returned as tokens, so "*" and "?" can be told apart from literal parts.
		// Example: pattern "a*b?" gives "a", "*", "b", "?".
		StringTokenizer st = new StringTokenizer(pattern, "*?", true);
		boolean compareExact = true;
		while (st.hasMoreTokens()) {
			String part = st.nextToken();
			if (part.equals("*")) {
				// After a star, the next literal may start anywhere in the rest of the string
				// instead of at its head.
				compareExact = false;
				continue;
			}
			if (part.equals("?")) {
				compareExact = true;
				if (chain.length() == 0) {
					return false;
				}
				// "?" consumes exactly one character and restores exact matching for the next
				// literal.
				chain = chain.substring(1);
				continue;
			}

			if (compareExact) {
				if (!chain.startsWith(part)) {
					return false;
				}
				chain = chain.substring(part.length());
			} else {
				// Only the first occurrence is tried, with no backtracking. "a*b" matches "axbyb"?
				// No: after "b" is consumed at index 2, "yb" is left and the result is false.
				if (chain.indexOf(part) == -1) {
					return false;
				}
				chain = chain.substring(chain.indexOf(part) + part.length());
			}
			compareExact = true;
		}
		// A trailing "*" accepts any leftover text; otherwise the whole string must have been
		// consumed.
		return (chain.length() == 0 || !compareExact);
	}

	/**
	 * Recherche d'une sous-chaine dans une chaine, en ignorant la casse.
	 * 
	 * @param str
	 * @param searchStr
	 * @return
	 */
	public static boolean containsIgnoreCase(String str, String searchStr)     {
		if (str != null && searchStr != null) {
			int len = searchStr.length();
			int max = str.length() - len;
			// Scans start offsets from the end. An empty searchStr matches any non-null str; a
			// searchStr longer than str makes max negative, so the loop never runs.
			for (int i = max; i >= 0; i--) {
				if (str.regionMatches(true, i, searchStr, 0, len)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Remplacement d'une sous-chaine d'une chaine de caracteres
	 * 
	 * @param s Chaine sur laquelle on va travailler
	 * @param what Sous-chaine a remplacer
	 * @param byWhat Remplacant
	 * 
	 * @return La chaine resultante
	 */
	public static String replace(String s, String what, String byWhat) {
		StringBuffer sb = new StringBuffer();
		int i;
		// If what is empty, indexOf returns 0 each time and s never shrinks, so the loop does not
		// end; s and what must not be null.
		do {
			i = s.indexOf(what);
			if ((byWhat == null)) {
				byWhat = emptyString;
			}
			if (i >= 0) {
				sb.append(s.substring(0, i));
				sb.append(byWhat);
				// Scanning resumes after the replaced text, so byWhat is never matched again.
				// Example: replace("aaa","a","aa") gives "aaaaaa".
				s = s.substring(i + what.length());
			}
		} while (i != -1);
		sb.append(s);
		return sb.toString();
	}

	/**
	 * Test de nullite de la valeur
	 * 
	 * @param s Chaine a tester
	 * @return True si la chaine est null, vide ou vaut "*nil*", false sinon
	 */
	public static boolean isEmpty(String s) {
		if (s == null) {
			return true;
		}

		// Whitespace-only strings, and "*nil*" padded with spaces, also count as empty.
		s = s.trim();
		return ((s.length() == 0) || (s.equals("*nil*"))) ? true : false;
	}

	/**
	 * Decoupage d'une chaine en vecteur avec un caractere separateur
	 * 
	 * @param strings La chaine a separer (ne doit pas etre null)
	 * @param separator Un sous-chaine agissant en separateur
	 * @return Un Vector de String
	 */
	public static Vector toVector(String strings, String separator) {
		return toVector(strings, separator, true);
	}	 

	/**
	 * Decoupage d'une chaine en vecteur avec un caractere separateur, et avec
	 * option de conservation ou non des sous-chaines vides.
	 * 
	 * @param strings La chaine a separer (ne doit pas etre null)
	 * @param separator Un sous-chaine agissant en separateur
	 * @param ignoreEmptyString Permet de ne pas conserver les resultats qui seraient des chaines vides
	 * @return Un Vector de String egal a la chaine strings decoupee selon separator
	 */
	public static Vector toVector(String strings, String separator, boolean ignoreEmptyString) {
		Vector v = new Vector();

		if (strings != null) {

			String obj;
			int idx;

			// separator must be non-empty; with "" indexOf returns 0 forever and the loop never
			// ends.
			while ((idx = strings.indexOf(separator)) >= 0) {
				obj = strings.substring(0, idx);
				strings = strings.substring(idx + separator.length());

				// Only empty or blank pieces are dropped; kept pieces are not trimmed. Example:
				// "a,,b" with "," gives [a, b], or [a, "", b] when ignoreEmptyString is false.
				boolean omitString = (ignoreEmptyString) 
						&& (obj == null || obj.trim().length() == 0);

				if (!(omitString)) {
					v.addElement(obj);
				}
			}
			// The text after the last separator is handled here, so a trailing separator yields a
			// final "" unless empty strings are ignored.
			boolean omitString = (ignoreEmptyString) 
					&& (strings == null || strings.trim().length() == 0);

			if (!(omitString)) {
				v.addElement(strings);
			}
		}

		return v;
	}	 

	/**
	 * Renvoie la valeur normalisee de la chaine
	 * 
	 * @param aString
	 * 
	 * @return
	 */
	public static String normalize(String aString) {
		return normalize(aString, null);
	}

	/**
	 * Renvoie la valeur normalisee de la chaine (Si elle est vide, retourne une
	 * chaine passee en parametre)
	 *
	 * @param s Chaine a renvoyer
	 * @param valueIfEmpty Valeur si s est vide
	 * 
	 * @return Chaine normalisee
	 */
	public static String normalize(String s, String valueIfEmpty) {
		String result = s;
		if (isEmpty(s)) {
			// A null valueIfEmpty falls back to "", so this never returns null.
			result = (valueIfEmpty != null) ? valueIfEmpty : emptyString;
		} else {
			result = s.trim();
		}
		return result;
	}

	/**
	 * Remplacement de tous les caracteres non reconnus comme base dans la chaine
	 * 
	 * @param s La chaine en entree
	 * @param acceptChars Les caracteres supplementaires consideres comme valide
	 * @param charToReplace Chaine de remplacement dans la chaine finale
	 * 
	 * @return La chaine nettoyee
	 */
	public static String toBasicString(String s, String acceptChars, char charToReplace)	 {

		if ((s == null) || (s.length() == 0)) {
			// null and "" are returned unchanged, not replaced.
			return s;
		}

		StringBuffer newStr = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			if (isAcceptChar(s.charAt(i), acceptChars)) {
				newStr.append(s.charAt(i));
			} else {
				// Every rejected character becomes exactly one charToReplace, so the length is
				// preserved.
				newStr.append(charToReplace);
			}
		}

		return newStr.toString();
	} 

	/**
	 * Verifie si le caractere donne en parametre peut etre utilise dans une
	 * chaine
	 * 
	 * @param c Caractere a tester
	 * @param acceptChars Caractere supplementaire a tester en plus des lettres et des chiffres
	 *
	 * @return True si le caractere est utilisable
	 */
	public static boolean isAcceptChar(char c, String acceptChars) {

		boolean rep = isBasicLetter(c);

		if (!rep) {
			rep = isBasicDigit(c);
		}

		if ((!rep) && (acceptChars != null)) {
			for (int i = 0; i < acceptChars.length(); i++) {
				if (c == acceptChars.charAt(i)) {
					return true;
				}
			}
		}
		return rep;
	} 

	/**
	 * Transformation d'une chaine en une chaine basique
	 * 
	 * @param aString 
	 * @return
	 */
	public static String toBasicString(String aString) {
		return toBasicString(aString, defaultAcceptChars(), '_');
	}

	/**
	 * Verifie si un caractere est une lettre reconnue (sans accent)
	 *
	 * @param c
	 * @return
	 */
	public static boolean isBasicLetter(char c) {
		// getNumericValue maps 'a'..'z' and 'A'..'Z' alike to 10..35, so both range tests cover
		// the same values. It also yields these values for other letter forms, such as full-width
		// Latin letters.
		int numVal = Character.getNumericValue(c);

		return ((Character.getNumericValue('a') <= numVal) 
				&& (numVal <= Character.getNumericValue('z')))
				|| ((Character.getNumericValue('A') <= numVal) 
						&& (numVal <= Character.getNumericValue('Z'))); 
	}

	/**
	 * Verifie si un caractere est un chiffre
	 *
	 * @param c 
	 * @return 
	 */
	public static boolean isBasicDigit(char c) {
		// getNumericValue gives 0..9 for digits from any script, not only ASCII.
		int numVal = Character.getNumericValue(c);
		return ((Character.getNumericValue('0') <= numVal) 
				&& (numVal <= Character.getNumericValue('9')));
	}

	/**
	 * Verifie si le caractere est un caractere acceptable dans une chaine
	 *
	 * @param c
	 * @return
	 */
	public static boolean isAcceptChar(char c) {
		return isAcceptChar(c, defaultAcceptChars());
	}

	/**
	 * La liste des caracteres speciaux par defaut
	 *
	 * @return
	 */
	public static String defaultAcceptChars() {
		return "._-";
	}

	/**
	 * Test la validite des caracteres composant la chaine
	 *
	 * @param aString
	 * @return
	 */
	public static boolean isAcceptBasicString(String aString)	 {
		boolean rep = true;
		// aString must not be null; an empty string is accepted.
		for (int i = 0; i < aString.length(); i++) {
			if (!isAcceptChar(aString.charAt(i))) {
				return false;
			}
		}
		return rep;
	} 

	/**
	 * Raccourci pour ajouter des 0 devant
	 * @param number
	 * 
	 * @return
	 */
	public static String get0Int(int number, int digits) {
		// A negative number keeps its sign ahead of the zeros. Example: get0Int(-5,3) gives "0-5".
		String s = String.valueOf(number);
		return extendWithChars(s, "0", digits, true);
	}

	/**
	 * Etend une chaine avec des caracteres en tete ou en queue jusqu'a une taille donne.
	 * 
	 * @param s String a etendre
	 * @param addChars String d'etendue
	 * @param length Taille donnee
	 * @param inFront Cote d'etendue
	 * @return Chaine etendue
	 */
	public static String extendWithChars(String s, String addChars, int length, boolean inFront) {
		String result = s;
		// Loops forever if addChars is empty and s is shorter than length. A multi-character
		// addChars can overshoot the length. Longer strings are never truncated.
		while (result.length() < length) {
			if (inFront) {
				result = addChars + result;
			} else {
				result += addChars;
			}
		}
		return result;
	}
}
