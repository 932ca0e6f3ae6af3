/*
 * Declares a class with no members.
 */
package org.zalmerix.trv.zap.Ressources;

public class Ressources {
}
