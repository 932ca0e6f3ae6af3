package org.zalmerix.trv.zap;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import cas.CasServer;

/**
 * Starts the program once for all tests, as a user does, on the sample list of stubs/, with a
 * home folder of its own and the CAS stand-in, which knows alice:secret.
 */
final class TestDock {

	/**
	 * ZAP_BROWSED must be set: it names the file that records the browser's URLs one per line, and
	 * Path.of fails on null.
	 */
	static final Path BROWSED = Path.of(System.getenv("ZAP_BROWSED"));

	static Path home;

	static CasServer cas;

	private TestDock() {
	}

	static synchronized Dock start() throws Exception {
		// Synchronized, so two callers cannot both run Dock.main; later calls return the running
		// program.
		if (Dock.getInstance() == null) {
			home = Files.createTempDirectory("zap-home");
			// This is set before Dock.main, which gives the program a home folder of its own.
			System.setProperty("user.home", home.toString());
			// A file left by an earlier run would shift the counts that browsed() gives.
			Files.deleteIfExists(BROWSED);
			cas = new CasServer(0, Map.of("alice", "secret"));
			Dock.main(new String[] { "-XML_URL", Path.of("stubs/applications.xml").toUri().toString(),
					"-CAS_SERVICE_URL", "http://localhost:" + cas.getPort() + "/cas" });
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
		// Gives null when the theme or the application is absent.
		return null;
	}

	/** A press of the mouse, as Swing gives it to the program's listeners. */
	static void press(Component component, int modifiers) {
		// The event is dispatched on the calling thread, not the event queue. BUTTON1 is passed
		// even for a right press, and only the modifiers tell them apart.
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				modifiers, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	static void leftClick(Component component) {
		press(component, InputEvent.BUTTON1_MASK);
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// This makes up to 100 checks 100 ms apart, about ten seconds, and then gives the last
		// result.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** The URLs that the desktop's browser was given. */
	static List<String> browsed() throws Exception {
		return Files.exists(BROWSED) ? Files.readAllLines(BROWSED) : List.of();
	}

	static JDialog dialog(String title) throws InterruptedException {
		// An array holds the result because a lambda cannot assign a local variable.
		final JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
					found[0] = (JDialog) window;
					return true;
				}
			}
			return false;
		});
		// Gives null when no such dialog shows within about ten seconds.
		return found[0];
	}

	/** The components of a type in a window, in the order they are shown. */
	static <T extends Component> List<T> find(Container container, Class<T> type) {
		final List<T> found = new java.util.ArrayList<>();
		// The search is depth-first, with a parent listed before its children.
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/** Presses the button whose text is given, or the first one when text is null. */
	static void click(Container container, String text) throws Exception {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text == null || text.equals(button.getText())) {
				// This runs the click on the event dispatch thread and waits for it, so it must
				// not be called from that thread, where invokeAndWait throws.
				EventQueue.invokeAndWait(button::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Presses the first button of the dialog with this title once it shows. */
	static void answerLater(String title) {
		// The thread starts now because the dialog appears only after the caller's next action.
		new Thread(() -> {
			try {
				click(dialog(title), null);
			} catch (Exception e) {
				// An exception here ends only this thread; it does not fail the test.
				throw new IllegalStateException(e);
			}
		}).start();
	}

	static void logIn(String password) throws Exception {
		final JDialog dialog = dialog(Messages.getString("LoginWin.title"));
		final List<JTextField> fields = find(dialog, JTextField.class);
		// The first field is the user name and the second is the password field.
		fields.get(0).setText("alice");
		((JPasswordField) fields.get(1)).setText(password);
		click(dialog, Messages.getString("validate"));
	}

	/** The next URL that the browser is given, once there are more than before. */
	static String nextBrowsed(int before) throws Exception {
		if (!waitFor(() -> {
			try {
				return browsed().size() > before;
			} catch (Exception e) {
				return false;
			}
		})) {
			throw new AssertionError("the browser got nothing");
		}
		// Index before is the first line added since the count was taken.
		return browsed().get(before);
	}
}
