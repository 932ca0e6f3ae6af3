/*
 * Tests the started program as a user sees it. It checks the window's menus built from the sample
 * list for this system, launching a command-line application by clicking it, and refreshing from
 * the Affichage menu after XML_URL changes.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DockTest {

	@Test
	void startShowsTheThemesOfTheListForThisSystemAndTheHelpText() throws Exception {
		final JFrame frame = TestDock.start().getWin().getFrame();
		assertTrue(frame.isVisible());
		assertEquals("ZAP 1.0.0", frame.getTitle());

		final JMenuBar bar = frame.getJMenuBar();
		final JMenu themes = bar.getMenu(0);
		assertEquals("Applications", themes.getText());
		assertEquals(List.of("Internet", "Outils"), texts(themes));
		assertEquals(List.of("Documentation Debian", "Messagerie", "Portail", "Signature", "Intranet"),
				texts((JMenu) themes.getMenuComponent(0)));
		// Bloc-notes is an ExeWindows application: not on this system.
		assertEquals(List.of("Fichier témoin", "Ticket", "Application Java"), texts((JMenu) themes.getMenuComponent(1)));
		assertEquals("Affichage", bar.getMenu(1).getText());
		assertEquals("Outils", bar.getMenu(2).getText());

		final JPanel panel = (JPanel) ((JScrollPane) frame.getContentPane()).getViewport().getView();
		assertEquals(Messages.getString("MainWin.helpBookmark"), ((JTextField) panel.getComponent(0)).getText());
	}

	@Test
	void leftClickOnAnExeUnixApplicationWithoutAuthenticationRunsItsCommand() throws Exception {
		// The sample list's Fichier témoin command is expected to create this file, so its
		// appearance shows the command ran.
		final Path marker = Path.of("/tmp/zap-temoin");
		Files.deleteIfExists(marker);
		TestDock.leftClick(TestDock.menuItem("Outils", "Fichier témoin"));
		// The process is started and not waited for, so the test polls for up to about ten
		// seconds, 100 tries of 100 ms.
		assertTrue(TestDock.waitFor(() -> Files.exists(marker)));
	}

	@Test
	void refreshingReadsTheListAgainAndRebuildsTheWindow() throws Exception {
		final Dock dock = TestDock.start();
		final String sample = Constants.getInstance().valueForKey("XML_URL");
		final Path list = Files.createTempFile(TestDock.home, "liste", ".xml");
		Files.writeString(list, "<ListeApplication><ThemeApplication name=\"Nouveau\">"
				+ "<Application name=\"A\" type=\"Web\" authentification=\"none\" url=\"http://a\"/></ThemeApplication></ListeApplication>");
		// This changes the shared configuration, so the finally block must restore the sample URL
		// and repaint; otherwise later tests would see only the Nouveau theme.
		Constants.getInstance().setProperty("XML_URL", list.toUri().toString());
		try {
			// Item 0 of the Affichage menu rereads the list, which must leave the single theme
			// Nouveau.
			TestDock.leftClick(dock.getWin().getFrame().getJMenuBar().getMenu(1).getItem(0));
			assertEquals(List.of("Nouveau"), texts(dock.getWin().getFrame().getJMenuBar().getMenu(0)));
		} finally {
			Constants.getInstance().setProperty("XML_URL", sample);
			dock.repaint();
		}
	}

	/**
	 * Expects menu items only: any other component, such as a separator, throws
	 * ClassCastException.
	 */
	private static List<String> texts(JMenu menu) {
		final List<String> texts = new ArrayList<>();
		for (Component item : menu.getMenuComponents()) {
			texts.add(((JMenuItem) item).getText());
		}
		return texts;
	}
}
