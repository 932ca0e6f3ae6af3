/*
 * Turns presses on menus, items and buttons into actions by splitting the slash-separated command
 * given at construction. mousePressed first handles a secondary press (right button, middle
 * button, or Ctrl with left). On an application menu item, it offers to add that application to
 * the favourites. On a favourite button, it opens a popup whose remove and preference items each
 * get their own Mouse with a "button/popup/..." command. A left press launches applications, runs
 * display and tools actions, quits, or carries out those popup commands. Changes to favourites go
 * through Favoris and are followed by a dock repaint.
 */
package org.zalmerix.trv.zap.Gui;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.zalmerix.trv.zap.Dock;
import org.zalmerix.trv.zap.Messages;
import org.zalmerix.trv.zap.json.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Mouse implements MouseListener {

	private final static Logger LOGGER = LoggerFactory.getLogger(Mouse.class);

	private final Dock dock = Dock.getInstance();

	private final String command;

	private JPopupMenu popup;

	private JFrame frame;

	public Mouse(String command) {
		this.command = command;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {

		// Old-style modifier mask, in which the BUTTON1, BUTTON2 and BUTTON3 bits tell which
		// button is pressed.
		final int input_modifiers = e.getModifiers();

		// A right press, a middle press, or Ctrl together with a left press counts as secondary.
		if ((input_modifiers & InputEvent.BUTTON3_MASK) != 0 || (input_modifiers & InputEvent.BUTTON2_MASK) != 0 || ((input_modifiers & InputEvent.CTRL_MASK) != 0 && (input_modifiers & InputEvent.BUTTON1_MASK) != 0)) {

			final StringTokenizer token = new StringTokenizer(command, "/");
			final String first = token.nextToken();

			if (first.equalsIgnoreCase("menu")) {

				final String second = token.nextToken();
				if (second.equalsIgnoreCase("Application")) {

					// thème, non utilisé
					token.nextToken();
					// For "menu/Application/Office/Mail", the tokens are menu, Application, Office
					// (skipped) and Mail.
					final String application = token.nextToken();

					// OK_OPTION has the same value as YES_OPTION, so answering yes adds the
					// favourite.
					final int answer = JOptionPane.showConfirmDialog(frame, Messages.getString("message.confirmAddToFavorite"));

					if (answer == JOptionPane.OK_OPTION) {
						try {
							// add ignores an application that is already a favourite and fills in
							// a missing short name from its name.
							Favoris.getInstance().add(Dock.getInstance().getLister().getAppliByName(application));
							Dock.getInstance().repaint();
						}
						// Favoris.store gives a failed write as a RuntimeException.
						catch (IOException | RuntimeException e1) {
							LOGGER.error(e1.getMessage(), e1);
							e1.printStackTrace();
							JOptionPane.showMessageDialog(frame, e1.getMessage(), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
						}
					}
					// Returns whatever the answer, so a Ctrl+left press does not also launch the
					// application in the left-button branch.
					return;
				}

			}
			else if (first.equalsIgnoreCase("button")) {

				token.nextToken();
				// For "button/launch/Mail", "launch" is skipped and Mail is taken as the
				// favourite's name.
				final String favoris = token.nextToken();

				popup = new JPopupMenu();
				final JMenuItem removeItem = new JMenuItem(Messages.getString("Favoris.removeFromFavorit"));
				final JMenuItem preferencesItem = new JMenuItem(Messages.getString("Favoris.preferences"));
				removeItem.addMouseListener(new Mouse("button/popup/remove/" + favoris));
				preferencesItem.addMouseListener(new Mouse("button/popup/preference/" + favoris));
				popup.add(removeItem);
				popup.add(preferencesItem);
				// Shown at the press point on the pressed component. Its items act on their own
				// left press.
				popup.show(e.getComponent(), e.getX(), e.getY());

				// Returning here keeps a Ctrl+left press on a button from also launching the
				// favourite.
				return;
			}
		}

		if ((input_modifiers & InputEvent.BUTTON1_MASK) != 0) {

			final StringTokenizer token = new StringTokenizer(command, "/");
			final String first = token.nextToken();

			if (first.equalsIgnoreCase("menu")) {

				final String second = token.nextToken();
				if (second.equalsIgnoreCase("Application")) {
					// thème, non utilisé
					token.nextToken();
					final String application = token.nextToken();
					// Launched on a new thread so the event thread is not held while the
					// application starts.
					new Thread(() -> dock.launch(dock.getLister().getAppliByName(application))).start();

					// Clears the open menu path so the menu closes once the launch has started.
					MenuSelectionManager.defaultManager().clearSelectedPath();
					System.gc();
					LOGGER.info("clearSelection Menu");
				}

				// The display and tools titles come from Messages, the same strings MainWin used
				// to build the commands, so they match whichever language is loaded.
				if (second.equalsIgnoreCase(Messages.getString("MainWin.display"))) {
					final String third = token.nextToken();
					if (third.equalsIgnoreCase(Messages.getString("MainWin.refreshAppList"))) {
						dock.repaint();
					}
					else if (third.equalsIgnoreCase(Messages.getString("MainWin.reinitConfig"))) {
						int answer = JOptionPane.showConfirmDialog(frame, Messages.getString("message.confirmReinitConfig"));
						if (answer == JOptionPane.OK_OPTION) {
							dock.reinitConf();
						}
					}
				}
				else if (second.equalsIgnoreCase(Messages.getString("MainWin.tools"))) {
					final String third = token.nextToken();
					if (third.equalsIgnoreCase(Messages.getString("MainWin.reinitConfig"))) {
						int answer = JOptionPane.showConfirmDialog(frame, Messages.getString("message.confirmReinitConfig"));
						if (answer == JOptionPane.OK_OPTION) {
							dock.reinitConf();
						}
					}
					else if (third.equalsIgnoreCase(Messages.getString("MainWin.prefs"))) {
						final OptionWin proxyWin = new OptionWin();
						proxyWin.buildInterface();
					}
				}
				else if (second.equalsIgnoreCase("Quitter")) {
					// The quit command ends the JVM with status 0.
					System.exit(0);
				}
			}
			else if (first.equalsIgnoreCase("button")) {

				final String second = token.nextToken();
				if (second.equalsIgnoreCase("launch")) {

					final String favoris = token.nextToken();

					// Launched on the event thread here, unlike menu launches. A name with no
					// favourite passes null to launch.
					dock.launch(dock.getLister().getFavoriByName(favoris).orElse(null));
					System.gc();

				}
				else if (second.equalsIgnoreCase("popup")) {

					final String action = token.nextToken();

					if (action.equalsIgnoreCase("remove")) {

						// The fourth token is the favourite's name, as in
						// "button/popup/remove/Mail".
						final Optional<Application> fav = dock.getLister().getFavoriByName(token.nextToken());
						if (fav.isPresent()) {
							try {
								Favoris.getInstance().remove(fav.get());
								dock.repaint();
							}
							catch (IOException | RuntimeException e1) {
								LOGGER.error(e1.getMessage(), e1);
								JOptionPane.showMessageDialog(frame, e1.getMessage(), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}

					else if (action.equalsIgnoreCase("preference")) {

						// Opens the edit dialog for that favourite; the dialog saves and repaints
						// by itself.
						new AppliTunningWin(token.nextToken());
					}
				}
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
