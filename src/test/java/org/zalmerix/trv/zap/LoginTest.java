/*
 * Tests the CAS login and the two local servers that pass the session on, against a CAS server
 * that TestDock starts with one known user. The tests run in a fixed order and share state: the
 * login made in test 3 is still in place for tests 4 and 5, and test 5 uses that session's cookie.
 * Launches are observed through the browsed-URL file, and ask questions the ticket server over a
 * raw socket.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zalmerix.trv.zap.CAS.AuthenticationCAS;
import org.zalmerix.trv.zap.CAS.HTTPSClient;
import org.zalmerix.trv.zap.Server.HttpServer;

/**
 * The CAS login and the two servers that hand the session on, against the CAS stand-in. The
 * order matters: the program keeps its login for the session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

	@Test
	@Order(1)
	void casGivesTheUserForTheRightPasswordAndKeepsTheSessionUntilLogout() throws Exception {
		final AuthenticationCAS cas = TestDock.start().getAuthentification().cas;
		// A wrong password gives null rather than throwing. The right one returns the user name,
		// which getNetId() without arguments then reports.
		assertNull(cas.getNetId("alice", "wrong"));
		assertEquals("alice", cas.getNetId("alice", "secret"));
		assertEquals("alice", cas.getNetId());
		cas.logout();
		assertNull(cas.getNetId());
	}

	@Test
	@Order(2)
	void cancellingTheLoginDialogLaunchesNothing() throws Exception {
		final int before = TestDock.browsed().size();
		// Messagerie requires a login, so with no session a left click opens the login dialog.
		TestDock.leftClick(TestDock.menuItem("Internet", "Messagerie"));
		TestDock.click(TestDock.dialog(Messages.getString("LoginWin.title")), Messages.getString("cancel"));
		// Gives any launch that followed the cancel a second to reach the browsed file.
		Thread.sleep(1000);
		assertEquals(before, TestDock.browsed().size());
	}

	@Test
	@Order(3)
	void aWrongPasswordAsksAgainThenTheBrowserGetsATicketThatServesOnce() throws Exception {
		final int before = TestDock.browsed().size();
		TestDock.leftClick(TestDock.menuItem("Internet", "Messagerie"));
		TestDock.logIn("wrong");
		// The authentication error dialog is closed with its first button, after which the login
		// dialog shows again.
		TestDock.click(TestDock.dialog(Messages.getString("error.authError")), null);
		TestDock.logIn("secret");
		final String ticketUrl = TestDock.nextBrowsed(before);
		assertTrue(ticketUrl.startsWith("http://localhost:" + Constants.SERVER_PORT + "/"), ticketUrl);
		final String ticket = ticketUrl.substring(ticketUrl.lastIndexOf('/'));

		// The ticket is fetched as a browser would, with an HTTP/1.0 GET. The page must name the
		// application's URL and set the TGC cookie to the current CAS cookie value.
		final String page = new String(ask("GET " + ticket + " HTTP/1.0\r\n\r\n"), StandardCharsets.ISO_8859_1);
		assertTrue(page.startsWith("HTTP/1.0 200 OK"), page);
		assertTrue(page.contains("url=https://www.debian.org/support\""), page);
		assertTrue(page.contains("Set-Cookie: TGC=" + Dock.getInstance().getAuthentification().cas.getCookie().getValue()), page);

		// The ticket is forgotten once its connection is closed.
		assertTrue(TestDock.waitFor(() -> Dock.isTicketValid(Long.parseLong(ticket.substring(1))) == null));
		// A used ticket and a number never issued both get zero bytes: the connection closes
		// without a reply.
		assertEquals(0, ask("GET " + ticket + " HTTP/1.0\r\n\r\n").length);
		assertEquals(0, ask("GET /12345 HTTP/1.0\r\n\r\n").length);
	}

	@Test
	@Order(4)
	void aProgramGetsTheLoginForItsTicket() throws Exception {
		final int before = TestDock.browsed().size();
		// Logged in already: no dialog this time.
		Dock.getInstance().launch(Dock.getInstance().getLister().getAppliByName("Messagerie"));
		final String ticketUrl = TestDock.nextBrowsed(before);
		// RAWGET is the form for programs. The answer is the login as an int length followed by
		// that many bytes, so a five-letter login comes as 00 00 00 05 and then five bytes.
		final byte[] answer = ask("RAWGET " + ticketUrl.substring(ticketUrl.lastIndexOf('/')) + "\r\n");
		final DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(answer));
		final byte[] login = new byte[data.readInt()];
		data.readFully(login);
		assertArrayEquals("alice".getBytes(), login);
	}

	@Test
	@Order(5)
	void theHttpServerGivesTheCasCookieAndAnExpiredTokenLaunchesTheApplicationAgain() throws Exception {
		final HttpServer server = new HttpServer();
		server.start();
		try {
			final String base = "http://localhost:" + server.getListeningPort();
			final HttpClient client = HttpClient.newHttpClient();
			final String token = Dock.getInstance().getAuthentification().cas.getCookie().getValue();

			// /cas-credentials answers with the CAS cookie as JSON. Gson reads JSON numbers as
			// doubles, hence 0.0 for the cookie version.
			final Map<?, ?> cookie = new Gson().fromJson(client.send(HttpRequest.newBuilder(URI.create(base + "/cas-credentials")).build(),
					HttpResponse.BodyHandlers.ofString()).body(), Map.class);
			assertEquals("TGC", cookie.get("name"));
			assertEquals(token, cookie.get("value"));
			assertEquals(0.0, cookie.get("cookieVersion"));
			assertEquals(true, cookie.get("hasPathAttribute"));
			assertEquals(HTTPSClient.USER_AGENT, cookie.get("user-agent"));

			// Another address of this machine is refused.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Every non-loopback address of this machine must refuse the connection, so the
				// server listens on loopback only.
				for (InetAddress address : Collections.list(network.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						assertThrows(ConnectException.class, () -> new Socket(address, server.getListeningPort()).close(), address.toString());
					}
				}
			}

			final int before = TestDock.browsed().size();
			// The session is dropped, so the relaunch asks for the login again; cancelled, no session is left.
			final CompletableFuture<HttpResponse<String>> first = expire(client, base, token);
			// The notice was sent asynchronously, so this thread stays free to answer the login
			// dialog that the relaunch opens.
			TestDock.click(TestDock.dialog(Messages.getString("LoginWin.title")), Messages.getString("cancel"));
			assertEquals(200, first.get().statusCode());
			assertNull(Dock.getInstance().getAuthentification().cas.getCookie());
			// With no session, the next notice launches the application again as well.
			final CompletableFuture<HttpResponse<String>> answer = expire(client, base, token);
			final JDialog login = TestDock.dialog(Messages.getString("LoginWin.title"));
			assertEquals("alice", TestDock.find(login, JTextField.class).get(0).getText());
			TestDock.logIn("secret");
			assertNotNull(TestDock.nextBrowsed(before));
			assertEquals(200, answer.get().statusCode());
			// The new login yields a new cookie value, different from the token declared expired.
			assertTrue(!token.equals(Dock.getInstance().getAuthentification().cas.getCookie().getValue()));
		} finally {
			server.stop();
		}
	}

	/** Tells the HTTP server that the token has expired for the application Messagerie. */
	private static CompletableFuture<HttpResponse<String>> expire(HttpClient client, String base, String token) {
		return client.sendAsync(HttpRequest.newBuilder(URI.create(base + "/invalid-token")).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"token\":\"" + token + "\",\"application\":\"Messagerie\"}")).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Sends a request to the ticket server and gives all that it answers. */
	private static byte[] ask(String request) throws Exception {
		// Each call opens a new connection. readAllBytes returns only when the server closes it,
		// so an empty array means it closed without replying.
		try (Socket socket = new Socket("localhost", Integer.parseInt(Constants.SERVER_PORT))) {
			final OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return socket.getInputStream().readAllBytes();
		}
	}
}
