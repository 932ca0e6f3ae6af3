/*
 * Stand-in for a CAS server (a sign-in service, not rebuilt here). It serves, under the base path
 * /cas, what ZAP's AuthenticationCAS asks: the login form (GET /cas/login), the form's post
 * (POST /cas/login) and the validation of a service ticket (GET /cas/serviceValidate), for the
 * user:password pairs it is started with.
 *
 * Start: java -cp target/classes cas.CasServer PORT user:password [user:password ...]
 */
package cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CasServer {

	private static final String BASE = "/cas";
	private static final String TGC = "TGC";

	private final HttpServer server;
	private final Map<String, String> passwords;
	private final Set<String> loginTickets = ConcurrentHashMap.newKeySet();
	/** ticket-granting ticket -> user */
	private final Map<String, String> grantingTickets = new ConcurrentHashMap<>();
	/** service ticket -> { user, service } */
	private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public CasServer(int port, Map<String, String> passwords) throws IOException {
		this.passwords = passwords;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(BASE + "/login", this::login);
		server.createContext(BASE + "/serviceValidate", this::serviceValidate);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		final Map<String, String> passwords = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			final String[] pair = args[i].split(":", 2);
			passwords.put(pair[0], pair[1]);
		}
		final CasServer cas = new CasServer(Integer.parseInt(args[0]), passwords);
		System.out.println("CAS: http://localhost:" + cas.getPort() + BASE);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		final String service = parse(exchange.getRequestURI().getRawQuery()).get("service");
		if ("POST".equals(exchange.getRequestMethod())) {
			final Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final String user = form.get("username");
			final boolean known = form.get("lt") != null && loginTickets.remove(form.get("lt"));
			if (known && user != null && form.get("password") != null && form.get("password").equals(passwords.get(user))) {
				final String tgt = newTicket("TGT");
				grantingTickets.put(tgt, user);
				exchange.getResponseHeaders().add("Set-Cookie", TGC + "=" + tgt + "; Path=" + BASE);
				// With no service parameter the Location becomes "null?ticket=..." in this stub,
				// whereas a CAS server then shows its own signed-in page.
				exchange.getResponseHeaders().add("Location", service + "?ticket=" + newServiceTicket(user, service));
				send(exchange, 302, "");
				return;
			}
		} else {
			// This stub ignores renew and answers a valid TGC with an HTML page whose script
			// redirects, where a CAS server sends a 302 redirect and asks for credentials again
			// when renew is set.
			final String user = grantingTickets.get(cookie(exchange, TGC));
			if (user != null) {
				send(exchange, 200, "<html><script>window.location.href=\"" + service + "?ticket="
						+ newServiceTicket(user, service) + "\"</script></html>");
				return;
			}
		}
		final String lt = newTicket("LT");
		loginTickets.add(lt);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newTicket("S") + "; Path=" + BASE);
		send(exchange, 200, "<html><form method=\"post\">"
				+ "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
				+ "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>"
				+ "<input type=\"hidden\" name=\"execution\" value=\"e1s1\"/>"
				+ "</form></html>");
	}

	private void serviceValidate(HttpExchange exchange) throws IOException {
		final Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		final String ticket = query.get("ticket");
		final String[] issued = ticket == null ? null : serviceTickets.remove(ticket);
		final String body;
		if (issued != null && issued[1].equals(query.get("service"))) {
			body = "<cas:authenticationSuccess><cas:user>" + issued[0] + "</cas:user></cas:authenticationSuccess>";
		} else {
			// Every failure gets code INVALID_TICKET here, while the CAS protocol uses
			// INVALID_REQUEST when ticket or service is missing.
			body = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + ticket + " inconnu</cas:authenticationFailure>";
		}
		send(exchange, 200, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
	}

	private String newServiceTicket(String user, String service) {
		final String st = newTicket("ST");
		serviceTickets.put(st, new String[] { user, service });
		return st;
	}

	private String newTicket(String prefix) {
		return prefix + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static String cookie(HttpExchange exchange, String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String pair : header.split(";")) {
				final String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return "";
	}

	private static Map<String, String> parse(String query) {
		final Map<String, String> values = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				final String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
