package org.zalmerix.trv.zap;

import java.util.HashMap;
import java.util.Map;

/**
 * Analyse les arguments d'un programme.
 *
 */
public class Arguments {
  private static final String ARG_PREFIX = "-";
  private final Map<String,String> arguments;

  /**
   * Analyse les arguments d'un programme.
   * <br>
   * @param args Les arguments.
   */
  public Arguments(final String[] args) {
    arguments = extractArgs(args);
  }

  /**
   * Extrait les arguments.
   * <br>
   * @param args Les arguments.
   * <br>
   * @return Un ensemble clé / valeur correspondant aux arguments.
   */
  protected Map<String, String> extractArgs(final String[] args) {
    final Map<String, String> arguments = new HashMap<>();
    boolean wasKey = false;
    String key = null;
    // A key is a token starting with "-", and the value is the first later token that is not "*".
    // So "-a * x" maps a to x, a key with no value is dropped, and a repeated key keeps its last
    // value.
    for (String arg : args) {
      if (arg.startsWith(ARG_PREFIX)) {
        wasKey = true;
        key = arg.substring(ARG_PREFIX.length());
      }
      else if (wasKey && isArgRenseigne(arg)) {
        arguments.put(key, arg);
        wasKey = false;
      }
    }
    return arguments;
  }

  /**
   * @param arg Un argument.
   * <br>
   * @return <code>true</code> si l'argument est renseigné, <code>false</code> sinon.
   */
  private boolean isArgRenseigne(final String arg) {
    // "*" marks an argument left empty, so it never becomes a value.
    return !"*".equals(arg);
  }

  /**
   * Retourne la valeur d'un argument.
   * <br>
   * @param key La clé de l'argument.
   * <br>
   * @return La valeur.
   */
  public String get(final String key) {
    return arguments.get(key);
  }
}
