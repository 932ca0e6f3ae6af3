/*
 * Tests how command-line arguments, the user's configuration file and the proxy preferences dialog
 * feed Constants and the Java proxy properties. All the tests share the one program that TestDock
 * starts, so backToStart puts it back after each test: it deletes the user file, reloads the
 * configuration with reinitConf and clears the proxy properties.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The configuration: ZAP.config, the arguments, the user's file, the proxy preferences and the
 * reset, as the Outils menu reaches them.
 */
class ConfigurationTest {

	@AfterEach
	void backToStart() throws Exception {
		TestDock.start();
		Files.deleteIfExists(userFile());
		// Without this reload, the deleted file's values would stay in Constants for the next
		// test.
		Dock.getInstance().reinitConf();
		for (String key : List.of("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts")) {
			System.clearProperty(key);
		}
	}

	@Test
	void anArgumentSetsOnlyAKeyOfZapConfig() {
		// -MENU_TITLE is a known key and takes the value after it; -INCONNU is not, so it is
		// dropped rather than added.
		final Constants constants = new Constants(new Arguments(new String[] { "-MENU_TITLE", "Mes applis", "-INCONNU", "x" }));
		assertEquals("Mes applis", constants.valueForKey("MENU_TITLE"));
		assertNull(constants.valueForKey("INCONNU"));
	}

	@Test
	void theUserFileCountsOnlyWithTheSameVersion() throws Exception {
		TestDock.start();
		// Version 0.1 differs from the program's 1.0.0, so the whole file is ignored and PROXY
		// stays NO.
		Files.writeString(userFile(), "VERSION=0.1\nPROXY=YES\nPROXY_HOST=proxy.test\n");
		Dock.getInstance().reinitConf();
		assertEquals("NO", Constants.getInstance().valueForKey("PROXY"));

		// With the same version the proxy keys are taken and also pushed to http.proxyHost.
		// MENU_TITLE from the file is not taken and stays Applications.
		Files.writeString(userFile(), "VERSION=1.0.0\nPROXY=YES\nPROXY_HOST=proxy.test\nPROXY_PORT=8888\nNON_PROXY=localhost\nMENU_TITLE=Autre\n");
		Dock.getInstance().reinitConf();
		final Constants constants = Constants.getInstance();
		assertEquals("YES", constants.valueForKey("PROXY"));
		assertEquals("proxy.test", constants.valueForKey("PROXY_HOST"));
		assertEquals("8888", constants.valueForKey("PROXY_PORT"));
		assertEquals("proxy.test", System.getProperty("http.proxyHost"));
		assertEquals("Applications", constants.valueForKey("MENU_TITLE"));
	}

	@Test
	void theProxyPreferencesSetTheFourKeysUntilTheConfigurationIsReset() throws Exception {
		final JDialog preferences = preferences();
		TestDock.find(preferences, JCheckBox.class).get(0).setSelected(true);
		final List<JTextField> fields = TestDock.find(preferences, JTextField.class);
		fields.get(0).setText("proxy.test");
		fields.get(1).setText("3129");
		fields.get(2).setText("*.local");
		TestDock.click(preferences, Messages.getString("validate"));
		assertEquals(List.of("YES", "proxy.test", "3129", "*.local"), proxy());
		assertEquals(List.of("true", "proxy.test", "3129", "proxy.test", "3129", "*.local"), systemProxy());

		final JDialog unticked = preferences();
		TestDock.find(unticked, JCheckBox.class).get(0).setSelected(false);
		TestDock.click(unticked, Messages.getString("validate"));
		// Unticking clears both hosts and sets proxySet to false, but the ports and the non-proxy
		// list keep their values.
		assertEquals(Arrays.asList("false", null, "3129", null, "3129", "*.local"), systemProxy());

		// Arranges for the first button of the message dialog that the reset item opens to be
		// pressed from another thread.
		TestDock.answerLater(UIManager.getString("OptionPane.titleText"));
		TestDock.leftClick(TestDock.start().getWin().getFrame().getJMenuBar().getMenu(2).getItem(0));
		// The reset brings the four proxy keys back to their defaults, whatever the preferences
		// had set.
		assertEquals(List.of("NO", "", "3128", "localhost|127.0.0.1"), proxy());
	}

	private static JDialog preferences() throws Exception {
		TestDock.leftClick(TestDock.start().getWin().getFrame().getJMenuBar().getMenu(2).getItem(1));
		return TestDock.dialog(Messages.getString("OptionWin.title"));
	}

	private static List<String> systemProxy() {
		return Stream.of("proxySet", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts")
				.map(System::getProperty).collect(Collectors.toList());
	}

	private static List<String> proxy() {
		final Constants constants = Constants.getInstance();
		return List.of(constants.valueForKey("PROXY"), constants.valueForKey("PROXY_HOST"), constants.valueForKey("PROXY_PORT"),
				constants.valueForKey("NON_PROXY"));
	}

	private static Path userFile() {
		return Path.of(Constants.getInstance().getConfigFileParam());
	}
}
