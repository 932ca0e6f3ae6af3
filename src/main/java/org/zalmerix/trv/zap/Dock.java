/*
 * Holds the one program instance, starts it and launches applications for it. main builds the
 * instance, hands it to Constants, starts the two local servers, then creates authentification,
 * lister and window before the first repaint, which needs all three. launch authenticates, may
 * record a ticket in the shared static map, then opens a browser or starts a process.
 * isTicketValid and deleteTicket read and remove those tickets.
 */
package org.zalmerix.trv.zap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.zalmerix.trv.zap.Gui.MainWin;
import org.zalmerix.trv.zap.Server.HttpServer;
import org.zalmerix.trv.zap.Server.Server;
import org.zalmerix.trv.zap.contrib.SystemCtrl;
import org.zalmerix.trv.zap.json.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point de départ du programme : charge la configuration, démarre les deux serveurs locaux,
 * construit la fenêtre et lance les applications choisies.
 */
public class Dock {

	private static final Logger LOGGER = LoggerFactory.getLogger(Dock.class);

	/**
	 * Tickets en attente : chacun donne l'URL de l'application et le cookie CAS, une seule fois.
	 */
	private static final Map<Long, HashMap<String, Object>> TICKETS = new ConcurrentHashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Set by main before Constants.init, so getInstance returns null until main has run; the tests
	 * use that null to start the program only once.
	 */
	private static Dock dock;

	private final Arguments arguments;

	private Authentification authentification;

	private Lister lister;

	private MainWin win;

	private Dock(final String[] args) {
		arguments = new Arguments(args);
	}

	public static void main(final String[] args) throws IOException {
		dock = new Dock(args);
		Constants.init(dock);

		new Server().accept();
		final HttpServer httpServer = new HttpServer();
		httpServer.start();
		LOGGER.info("Serveur HTTP running on port:" + httpServer.getListeningPort());

		dock.authentification = new Authentification();
		dock.lister = new Lister();
		dock.win = new MainWin();
		// Must come last: repaint uses lister and win, which are still null before the lines
		// above.
		dock.repaint();
	}

	public static Dock getInstance() {
		return dock;
	}

	public Arguments getArguments() {
		return arguments;
	}

	public MainWin getWin() {
		return win;
	}

	public Lister getLister() {
		return lister;
	}

	public Authentification getAuthentification() {
		return authentification;
	}

	public String getLogin() {
		return authentification.getLogin();
	}

	/**
	 * Relit la liste des applications et les favoris, puis reconstruit la fenêtre.
	 */
	public void repaint() {
		try {
			lister.listApplications(new URL(Constants.getInstance().valueForKey("XML_URL")));
		} catch (MalformedURLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// A malformed XML_URL is only logged; the favourites are still listed and the window is
		// still rebuilt.
		lister.listFavoris();
		win.buildInterface(lister.getThemesForMySystem(), lister.getAllFavoris());
	}

	public void reinitConf() {
		Constants.getInstance().update(this);
		repaint();
	}

	/**
	 * Lance une application une fois l'utilisateur authentifié comme elle le demande.
	 */
	public void launch(final Application appli) {
		try {
			// A false answer, such as a cancelled login, launches nothing.
			if (!authentification.authenticate(appli)) {
				return;
			}
			String ticketUrl = null;
			if (appli.requireLogin()) {
				// Clearing the sign bit keeps the ticket non-negative in the URL path, so -5
				// becomes 9223372036854775803.
				final long ticket = RANDOM.nextLong() & Long.MAX_VALUE;
				final HashMap<String, Object> tab = new HashMap<>();
				tab.put("url", appli.getUrl());
				tab.put("cookie", authentification.cas.getCookie());
				TICKETS.put(ticket, tab);
				ticketUrl = "http://localhost:" + Constants.SERVER_PORT + "/" + ticket;
			}
			LOGGER.info("Lancement de " + appli.getName());
			String message = null;
			if (appli.isWeb()) {
				// Only Web applications get the ticket URL; WebDirect always opens its own URL,
				// even when a ticket was made.
				message = SystemCtrl.openFileInBrowser(ticketUrl != null ? ticketUrl : appli.getUrl());
			} else if (appli.isWebDirect()) {
				message = SystemCtrl.openFileInBrowser(appli.getUrl());
			} else if (appli.isWebStart()) {
				if (ticketUrl != null) {
					run("javaws", "-arg", ticketUrl, appli.getUrl());
				} else {
					run("javaws", appli.getUrl());
				}
			} else if (appli.isExeWin() || appli.isExeUnix()) {
				// The command line is split on whitespace and the ticket URL is appended last, so
				// "prog -a" with a ticket gives prog, -a and the URL. trim stops a leading space
				// from making an empty first argument.
				run((appli.getUrl() + (ticketUrl != null ? " " + ticketUrl : "")).trim().split("\\s+"));
			}
			// A non-null answer from the browser opener is taken as the error text and shown.
			if (message != null) {
				showLaunchError(message);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			showLaunchError(e.getMessage());
		}
	}

	private static void run(final String... command) throws IOException {
		new ProcessBuilder(command).inheritIO().start();
	}

	private void showLaunchError(final String message) {
		JOptionPane.showMessageDialog(win.getFrame(), message, Messages.getString("error.launchError"), JOptionPane.ERROR_MESSAGE);
	}

	public static HashMap<String, Object> isTicketValid(final long ticket) {
		// Returns the stored url and cookie, or null for an unknown ticket, and leaves the ticket
		// in place.
		return TICKETS.get(ticket);
	}

	public static void deleteTicket(final long ticket) {
		TICKETS.remove(ticket);
	}
}
