/*
 * Tests the favourite life cycle of one application from the sample list through mouse events on
 * the shared running program. A right click on its menu entry adds the favourite. The popup menu
 * of its button then opens the tuning dialog, launches with the edited URL and removes the
 * favourite. After each step the test checks both the favourites JSON file and the launch buttons
 * in the window.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * Favourites, as the user handles them with the mouse: the favourites file and the toolbar follow.
 */
class FavorisTest {

	private static final String NAME = "Documentation Debian";

	@Test
	void aFavouriteIsAddedOnceEditedAndRemoved() throws Exception {
		TestDock.start();
		// Each right click first arranges an answer to the message dialog it shows; after two
		// clicks the file must still list the favourite only once.
		for (int i = 0; i < 2; i++) {
			TestDock.answerLater(UIManager.getString("OptionPane.titleText"));
			TestDock.press(TestDock.menuItem("Internet", NAME), InputEvent.BUTTON3_MASK);
		}
		assertEquals(List.of(NAME), stored().stream().map(f -> f.get("name")).collect(Collectors.toList()));
		assertEquals(List.of("Debian"), toolbar());

		final JDialog tuning = preferences();
		final List<JTextField> fields = TestDock.find(tuning, JTextField.class);
		// An empty short name is refused with an error dialog, and the stored short name stays
		// unchanged.
		fields.get(0).setText("");
		TestDock.answerLater(Messages.getString("error"));
		TestDock.click(tuning, Messages.getString("validate"));
		assertEquals("Debian", stored().get(0).get("shortName"));

		final JDialog again = preferences();
		final List<JTextField> edited = TestDock.find(again, JTextField.class);
		// The three fields are, in order, short name, URL and icon URL, as the stored keys checked
		// below show.
		edited.get(0).setText("Doc");
		edited.get(1).setText("https://www.debian.org/doc/manuals/");
		edited.get(2).setText("file:/icone.png");
		TestDock.click(again, Messages.getString("validate"));
		final Map<String, Object> favourite = stored().get(0);
		assertEquals("Doc", favourite.get("shortName"));
		assertEquals("https://www.debian.org/doc/manuals/", favourite.get("url"));
		assertEquals("file:/icone.png", favourite.get("iconUrl"));
		assertEquals(List.of("Doc"), toolbar());

		// Counting the browsed URLs first lets nextBrowsed return the one that this click adds.
		final int before = TestDock.browsed().size();
		TestDock.leftClick(button());
		assertEquals("https://www.debian.org/doc/manuals/", TestDock.nextBrowsed(before));
		final JDialog third = preferences();
		// Reopening shows the saved values, so the dialog reads them back; Cancel then leaves them
		// as they are.
		assertEquals(List.of("Doc", "https://www.debian.org/doc/manuals/", "file:/icone.png"),
				TestDock.find(third, JTextField.class).stream().map(JTextField::getText).collect(Collectors.toList()));
		TestDock.click(third, Messages.getString("cancel"));

		// Removal empties both the JSON list and the launch buttons.
		popupItem(Messages.getString("Favoris.removeFromFavorit"));
		assertEquals(List.of(), stored());
		assertEquals(List.of(), toolbar());
	}

	private static JDialog preferences() throws Exception {
		popupItem(Messages.getString("Favoris.preferences"));
		return TestDock.dialog(Messages.getString("AppliTunningWin.title") + NAME);
	}

	/** Right click on the favourite's button, then a left click on an entry of its menu. */
	private static void popupItem(String text) throws Exception {
		// Every window is searched because the popup may live in its own window; only a showing
		// entry with the exact text is clicked.
		TestDock.press(button(), InputEvent.BUTTON3_MASK);
		for (Window window : Window.getWindows()) {
			for (JMenuItem item : TestDock.find(window, JMenuItem.class)) {
				if (item.isShowing() && item.getText().equals(text)) {
					TestDock.leftClick(item);
					return;
				}
			}
		}
		throw new AssertionError("no entry " + text);
	}

	private static JButton button() throws Exception {
		// The button is recognised by the action command button/launch/ plus the application name;
		// if none is found, orElseThrow throws NoSuchElementException.
		return TestDock.find(TestDock.start().getWin().getFrame().getContentPane(), JButton.class).stream()
				.filter(b -> b.getActionCommand().equals("button/launch/" + NAME)).findFirst().orElseThrow();
	}

	private static List<String> toolbar() throws Exception {
		final List<String> texts = new ArrayList<>();
		for (Component button : TestDock.find(TestDock.start().getWin().getFrame().getContentPane(), JButton.class)) {
			if (((JButton) button).getActionCommand().startsWith("button/launch/")) {
				texts.add(((JButton) button).getText());
			}
		}
		return texts;
	}

	private static List<Map<String, Object>> stored() throws Exception {
		// Reads the favourites file that Constants names, as a list of JSON objects.
		final Path file = Path.of(Constants.getInstance().getFavorisFile());
		return new ObjectMapper().readValue(Files.readAllBytes(file), new TypeReference<List<Map<String, Object>>>() {
		});
	}
}
