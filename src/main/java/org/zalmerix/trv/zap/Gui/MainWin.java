/*
 * Builds the main window: a fixed 600x120 frame whose content is a toolbar of favourite buttons.
 * Its menu bar holds one submenu per theme plus display, tools and quit menus. Every item and
 * button gets a slash-separated command string, such as "menu/Application/<theme>/<name>" or
 * "button/launch/<name>", and a Mouse listener built from that string, which handles the presses.
 * The constructor sets the system look and feel, plus extra settings on Windows. buildInterface
 * must then be called with the themes and favourites to fill and show the frame.
 */
package org.zalmerix.trv.zap.Gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.zalmerix.trv.zap.Constants;
import org.zalmerix.trv.zap.Dock;
import org.zalmerix.trv.zap.Messages;
import org.zalmerix.trv.zap.contrib.StringCtrl;
import org.zalmerix.trv.zap.contrib.SystemCtrl;
import org.zalmerix.trv.zap.json.Application;
import org.zalmerix.trv.zap.json.Theme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWin {

	private static final Logger LOGGER = LoggerFactory.getLogger(MainWin.class);

	private JFrame frame;

	public MainWin() {

		frame = new JFrame();

		// If the system look and feel cannot be set, the stack trace is printed and the default
		// look and feel stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		if (StringCtrl.containsIgnoreCase(SystemCtrl.osName(), "windows")) {

			Settings.createDefault();

			configureUI();
		}
	}

	protected static ImageIcon readImageIcon(String filename) {

		// Resolved from the classpath under the Gui package folder, where the file must be
		// bundled.
		final URL url = MainWin.class.getClassLoader().getResource("org/zalmerix/trv/zap/Gui/" + filename);
		return new ImageIcon(url);
	}

	private void configureUI() {

		final JRadioButton radio = new JRadioButton();
		radio.getUI().uninstallUI(radio);
		final JCheckBox checkBox = new JCheckBox();
		checkBox.getUI().uninstallUI(checkBox);
	}

	public void buildInterface(final List<Theme> menus, final List<Application> buttons) {

		frame.setIconImage(readImageIcon("icone_zap.png").getImage());

		// Kept hidden while content and menus are set, then shown at the end.
		frame.setVisible(false);
		frame.validate();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);

		final int width = 600;
		final int height = 120;

		frame.setSize(width, height);
		frame.setTitle(Messages.getString("MainWin.title") + Constants.getInstance().valueForKey("VERSION"));
		// Setting a new content pane replaces any earlier button bar.
		frame.setContentPane(buildButtonBar(buttons));

		frame.setJMenuBar(buildMenuBar(menus));

		frame.setVisible(true);
	}

	protected JMenuBar buildMenuBar(List<Theme> applis) {

		JMenuItem quitter;

		JMenuBar menuBar = new JMenuBar();

		JMenu theme = new JMenu(Constants.getInstance().valueForKey("MENU_TITLE"));
		theme.setFont(theme.getFont().deriveFont(Font.BOLD));
		theme.setMnemonic('T');

		// One submenu per theme, in list order.
		for (int i = 0; i < applis.size(); i++) {
			theme.add(buildMenuApplication(applis.get(i).getName(), applis.get(i).getApplications()));
		}
		menuBar.add(theme);

		// Each string becomes both the item's label and the last segment of its command. Mouse
		// matches those segments against the same Messages strings.
		Vector affichageItems = new Vector();
		affichageItems.add(Messages.getString("MainWin.refreshAppList"));

		JMenu affichage = buildMenu(Messages.getString("MainWin.display"), affichageItems);
		affichage.setMnemonic('A');
		menuBar.add(affichage);

		final Vector outilsItems = new Vector();
		outilsItems.add(Messages.getString("MainWin.reinitConfig"));
		outilsItems.add(Messages.getString("MainWin.prefs"));

		JMenu outils = buildMenu(Messages.getString("MainWin.tools"), outilsItems);
		outils.setMnemonic('u');
		menuBar.add(outils);

		menuBar.add(Box.createHorizontalGlue());

		// Quit is a JMenu, not an item, so it sits on the bar itself, pushed right by the glue.
		// Its command is "menu/Quitter".
		quitter = new JMenu(Messages.getString("MainWin.exit"));
		quitter.setMnemonic('Q');
		quitter.addMouseListener(new Mouse("menu/Quitter"));
		menuBar.add(quitter);

		return menuBar;
	}

	protected JMenu buildMenuApplication(String title, List<Application> items) {

		JMenu menu = new JMenu(title);

		LOGGER.trace(title);

		if (items != null) {

			for (int i = 0; i < items.size(); i++) {

				final String itemTitle = items.get(i).getName();
				if (itemTitle != null) {
					LOGGER.trace(itemTitle);

					// An entry named "separateur" becomes a separator line instead of an item.
					if (itemTitle.equals("separateur")) {
						menu.addSeparator();
					}
					else {
						// The icon URL comes from the application found by name in the dock's
						// lister. For example, theme Office and item Mail give the command
						// "menu/Application/Office/Mail".
						menu.add(buildItem(itemTitle, "menu/Application/" + title + "/" + itemTitle, Dock.getInstance().getLister().getAppliByName(itemTitle).getIconUrl()));
					}
				}
			}
		}
		return menu;
	}

	/**
	 * Works like buildMenuApplication, but the items have no icon and the command is
	 * "menu/<title>/<item>".
	 */
	protected JMenu buildMenu(final String title, final Vector items) {

		JMenu menu = new JMenu(title);

		if (items != null) {

			for (int i = 0; i < items.size(); i++) {

				final String itemTitle = (String) items.elementAt(i);

				if (itemTitle != null) {

					if (itemTitle.equals("separateur")) {
						menu.addSeparator();
					}
					else {
						menu.add(buildItem(itemTitle, "menu/" + title + "/" + itemTitle, null));
					}
				}
			}
		}
		return menu;
	}

	protected JMenuItem buildItem(String title, String action, String iconURL) {

		JMenuItem item;

		item = new JMenuItem(title);

		item.addMouseListener(new Mouse(action));

		// A null or malformed icon URL leaves the item without an icon. Otherwise the image is
		// scaled to 20x20.
		try {
			if (iconURL != null) {
				final Image image = new ImageIcon(new URL(iconURL)).getImage();
				item.setIcon(new ImageIcon(image.getScaledInstance(20, 20, Image.SCALE_FAST)));
			}
		}
		catch (MalformedURLException e) {
		}

		return item;
	}

	protected JScrollPane buildButtonBar(List<Application> buttons) {

		JPanel panel;
		String iconURL = null;

		panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JToolBar tool = new JToolBar();
		tool.setBackground(Color.WHITE);
		tool.setFloatable(false);
		panel.setBackground(Color.WHITE);

		// With no favourites, a read-only help text takes the toolbar's place.
		if (buttons.size() == 0) {
			final JTextField label = new JTextField(Messages.getString("MainWin.helpBookmark"));
			label.setEditable(false);
			label.setBackground(Color.WHITE);
			panel.add(label);
		}
		else {

			tool.putClientProperty("JToolBar.isRollover", Boolean.TRUE);

			if (buttons != null) {

				for (int i = 0; i < buttons.size(); i++) {

					final Application appli = buttons.get(i);

					// The button shows the short name, but its command carries the full name,
					// which Mouse passes to getFavoriByName.
					tool.add(buildButton(appli.getShortName(), "button/launch/" + appli.getName(), appli.getIconUrl()));
					tool.addSeparator();
				}
			}
			panel.add(tool);
		}
		return new JScrollPane(panel);
	}

	protected JButton buildButton(String title, String action, String iconURL) {

		JButton button;

		button = new JButton();
		button.setActionCommand(action);
		button.setVerticalTextPosition(AbstractButton.BOTTOM);
		button.setHorizontalTextPosition(AbstractButton.CENTER);
		button.setText(title);
		button.addMouseListener(new Mouse(action));

		// Caps each button at 100x60 so the toolbar does not stretch it.
		button.setMaximumSize(new Dimension(100, 60));

		try {
			// There is no null check here: the URL constructor reports a null or bad URL as
			// MalformedURLException, which is caught, so the button simply has no icon.
			final Image image = new ImageIcon(new URL(iconURL)).getImage();
			button.setIcon(new ImageIcon(image.getScaledInstance(20, 20, Image.SCALE_FAST)));
		}
		catch (MalformedURLException e) {
		}
		return button;
	}

	public JFrame getFrame() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

}
