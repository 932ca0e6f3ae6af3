/*
 * Tests Lister on small XML lists: parsing a single theme, filtering commands by operating system,
 * and lookups by name and by id. load writes LIST to a temporary file and reads it through a file
 * URL, the way the program reads its list.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalmerix.trv.zap.json.Application;
import org.zalmerix.trv.zap.json.Theme;

class ListerTest {

	/**
	 * Three themes cover the cases. Outils mixes a Web, an ExeUnix and an ExeWindows entry, Autre
	 * has one entry without a url, and Vide has none.
	 */
	private static final String LIST = "<ListeApplication name=\"l\">"
			+ "<ThemeApplication name=\"Outils\">"
			+ "<Application name=\"Web\" type=\"Web\" authentification=\"none\" url=\"http://a\"/>"
			+ "<Application name=\"Unix\" type=\"ExeUnix\" authentification=\"none\" url=\"true\"/>"
			+ "<Application name=\"Windows\" type=\"ExeWindows\" authentification=\"none\" url=\"x.exe\"/>"
			+ "</ThemeApplication>"
			+ "<ThemeApplication name=\"Autre\"><Application name=\"Seule\" type=\"WebDirect\" authentification=\"login\"/></ThemeApplication>"
			+ "<ThemeApplication name=\"Vide\"></ThemeApplication>"
			+ "</ListeApplication>";

	/**
	 * Saved when the test object is built, so restoreOs can put back the os.name that the system
	 * test overwrites.
	 */
	private final String osName = System.getProperty("os.name");

	@TempDir
	Path dir;

	@AfterEach
	void restoreOs() {
		System.setProperty("os.name", osName);
	}

	@Test
	void aSingleThemeWithASingleApplicationIsStillAList() {
		// One theme with one application must still come back as one-element lists, not as single
		// objects.
		final List<Theme> themes = Lister.parse("<ListeApplication><ThemeApplication name=\"T\">"
				+ "<Application name=\"A\" type=\"Web\" shortName=\"a\"/></ThemeApplication></ListeApplication>");
		assertEquals(1, themes.size());
		assertEquals("T", themes.get(0).getName());
		assertEquals(1, themes.get(0).getApplications().size());
		assertEquals("a", themes.get(0).getApplications().get(0).getShortName());
	}

	@Test
	void eachSystemKeepsOnlyItsOwnCommands() throws Exception {
		// os.name alone decides: on Linux the ExeWindows entry is dropped, on Windows 10 the
		// ExeUnix one, and Web stays in both.
		System.setProperty("os.name", "Linux");
		assertEquals(List.of("Web", "Unix"), namesOfFirstTheme(load()));
		System.setProperty("os.name", "Windows 10");
		assertEquals(List.of("Web", "Windows"), namesOfFirstTheme(load()));
	}

	@Test
	void applicationsAreFoundByNameAndByIdAndNothingElse() throws Exception {
		final Lister lister = load();
		final Application seule = lister.getAppliByName("Seule");
		assertEquals("Autre", lister.getAllThemes().get(1).getName());
		// The lookup by id must return the very object found by name, while unknown and null ids
		// give null.
		assertSame(seule, lister.getAppliByUUID(seule.getId()));
		assertNull(lister.getAppliByName("Absente"));
		assertNull(lister.getAppliByUUID(UUID.randomUUID()));
		assertNull(lister.getAppliByUUID(null));
		// In this list the only ExeUnix entry is Unix.
		assertEquals(List.of(lister.getAppliByName("Unix")), lister.getApplicationsUnix());
	}

	private Lister load() throws Exception {
		final Path file = dir.resolve("liste.xml");
		Files.writeString(file, LIST);
		final Lister lister = new Lister();
		lister.listApplications(file.toUri().toURL());
		return lister;
	}

	private static List<String> namesOfFirstTheme(Lister lister) {
		return lister.getThemesForMySystem().get(0).getApplications().stream().map(Application::getName)
				.collect(Collectors.toList());
	}
}
