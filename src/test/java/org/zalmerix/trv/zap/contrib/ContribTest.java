/*
 * Checks two contrib helpers: StreamCtrl.writeContentToStream copies exactly the given byte count
 * and leaves the rest unread (2000 in, 1500 copied, 500 still available), and
 * FileCtrl.deleteFiles, given a bare file name, finds it in the working directory and returns true
 * once it is removed.
 */
package org.zalmerix.trv.zap.contrib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ContribTest {

	@Test
	void aKnownSizeIsCopiedAndWhatFollowsIsLeftInTheStream() throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(new byte[2000]);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamCtrl.writeContentToStream(in, out, 1500);
		assertEquals(1500, out.size());
		assertEquals(500, in.available());
	}

	@Test
	void filesNamedWithoutAFolderAreDeletedFromTheWorkingDirectory() throws Exception {
		final Path file = Files.createTempFile(Path.of(""), "zap", ".tmp");
		try {
			assertTrue(FileCtrl.deleteFiles(file.getFileName().toString()));
			assertFalse(Files.exists(file));
		} finally {
			// Removes the file even when an assertion fails before deleteFiles runs.
			Files.deleteIfExists(file);
		}
	}
}
