/*
 * Checks that the Info provider reports the running JVM's feature version and a 64-bit flag
 * matching sun.arch.data.model, with the 32-bit flag as its opposite.
 */
package io.github.toolfactory.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InfoTest {

	@Test
	void infoDescribesTheRunningJvm() {
		final Info info = Info.Provider.getInfoInstance();
		assertEquals(Runtime.version().feature(), info.getVersion());
		assertEquals("64".equals(System.getProperty("sun.arch.data.model")), info.is64Bit());
		assertEquals(!info.is64Bit(), info.is32Bit());
	}
}
