/*
 * Declares queries for JVM pointer width, compressed-oops state and major version, plus a fixed
 * version list; Provider returns InfoImpl.getInstance().
 */
package io.github.toolfactory.jvm;

public interface Info {

    boolean isCompressedOopsOffOn64BitHotspot();
    boolean isCompressedOopsOffOn64Bit();

    boolean is32Bit();
    boolean is64Bit();

    int getVersion();

    static final int[] CRITICAL_VERSIONS = new int[]{ 7, 9, 14, 17, 20, 21, 22 };

    class Provider {
        public static Info getInfoInstance(){
            return InfoImpl.getInstance();
        }
    }
}
