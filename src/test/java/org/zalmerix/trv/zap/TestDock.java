package org.zalmerix.trv.zap;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Starts the program once for all tests, as a user does, on the sample list of stubs/, with a
 * home folder of its own.
 */
final class TestDock {

	static Path home;

	private TestDock() {
	}

	static synchronized Dock start() throws Exception {
		if (Dock.getInstance() == null) {
			home = Files.createTempDirectory("zap-home");
			System.setProperty("user.home", home.toString());
			Dock.main(new String[] { "-XML_URL", Path.of("stubs/applications.xml").toUri().toString() });
		}
		return Dock.getInstance();
	}

	static JMenuItem menuItem(String theme, String application) throws Exception {
		final JMenu themes = start().getWin().getFrame().getJMenuBar().getMenu(0);
		for (Component menu : themes.getMenuComponents()) {
			if (((JMenu) menu).getText().equals(theme)) {
				for (Component item : ((JMenu) menu).getMenuComponents()) {
					if (((JMenuItem) item).getText().equals(application)) {
						return (JMenuItem) item;
					}
				}
			}
		}
		return null;
	}

	/** A press of the mouse, as Swing gives it to the program's listeners. */
	static void press(Component component, int modifiers) {
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				modifiers, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	static void leftClick(Component component) {
		press(component, InputEvent.BUTTON1_MASK);
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
