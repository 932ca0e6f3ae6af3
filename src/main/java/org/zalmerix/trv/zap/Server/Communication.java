/*
 * Serves one accepted socket on its own thread: reads a single request line, takes a numeric
 * ticket from its path and asks Dock whether the ticket is valid. For "GET" it replies with an
 * HTTP/1.0 page that sets the stored cookie and redirects by meta refresh to the stored URL. For
 * "RAWGET" it sends the login as a length-prefixed block. Each path that returns normally ends in
 * close(), which shuts the streams and socket and asks Dock to delete a ticket that was parsed.
 */
package org.zalmerix.trv.zap.Server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.hc.client5.http.cookie.Cookie;
import org.zalmerix.trv.zap.Constants;
import org.zalmerix.trv.zap.Dock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Communication extends Thread {

	final static String CRLF = "\r\n";
	private static final Logger LOGGER = LoggerFactory.getLogger(Communication.class);

	
	private final Socket socket;
	private final OutputStream output;
	private final BufferedReader br;
	/**
	 * Stays null until extractTicket sets it; close() uses it to decide whether to delete the
	 * ticket.
	 */
	private String ticket = null;

	
	public Communication(Socket sock) throws java.io.IOException{
		socket = sock;
		output = socket.getOutputStream();
		br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}
	
	/**
	 * Any exception from handling is logged here and ends the thread without being rethrown.
	 */
	@Override
	public void run(){
		try{
			processRequest();
		}catch(Exception e){ LOGGER.error(e.getMessage(), e);}
	}
	
	
	private void processRequest() throws Exception{
	
		LOGGER.trace("Attente de communication...");
		// Only the request line is read; any headers the client sends after it are ignored.
		String headerLine = br.readLine();
		LOGGER.trace("headerLine:" + headerLine);
		
		// End of stream or an empty first line closes the connection without a reply.
		if(headerLine == null || headerLine.equals(CRLF) || headerLine.equals("")){close(); return;}
		
		// Tokens split on whitespace: "GET /12345?x=1 HTTP/1.1" gives the method "GET", and
		// extractTicket then gets "/12345?x=1".
		StringTokenizer s = new StringTokenizer(headerLine);
		String method = s.nextToken();
		
		// Any other method gets no reply and falls through to close().
		if(method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("RAWGET")){

			extractTicket(s);
						
			HashMap<String, Object> tab;
			try{
				// A ticket that is not a number, such as "abc", makes parseLong throw, and the
				// connection is closed without a reply.
				tab = Dock.isTicketValid(Long.parseLong(ticket));
			}catch(Exception e){close(); return;}
			
			//on verifie si le ticket est valide
			if(tab == null){		//c'est null, on ferme la connexion
				close(); 
				return;
			}
			
			//traitement de la methode
			if(method.equalsIgnoreCase("GET")) httpResponse(tab);
			else if(method.equalsIgnoreCase("RAWGET")) tcpResponse();
			
		}

		close(); return;
	}

	
	private void tcpResponse() throws IOException{
		LOGGER.info("Envoi du login...");
		DataOutputStream data = new DataOutputStream(output);
		// The reply is a four-byte big-endian length followed by the login bytes in the platform
		// charset, so "bob" is sent as 00 00 00 03 and then three bytes.
		final byte[] login = Dock.getInstance().getLogin().getBytes();
		data.writeInt(login.length);
		data.write(login);
		data.flush();
		LOGGER.info("Login envoye");
	}
	
	private void httpResponse(HashMap<String, Object> tab) throws IOException{
		String statusLine;
		String contentTypeLine;
		String serverLine = "TcpServer: Dock" + CRLF;
		String contentLengthLine;
		String entityBody;
		String cookieLine;
		
		// The map from isTicketValid must carry a String under "url" and a Cookie under "cookie".
		String appliURL = (String) tab.get("url");
		LOGGER.info("url de l'application:" + appliURL);
		Cookie cookie = (Cookie) tab.get("cookie");

		// If either entry is missing, the client gets a 404 instead, and sendError closes the
		// connection itself.
		if(appliURL == null || cookie == null){
			sendError("GET");
			LOGGER.trace("AppliURL ou cookie null");
			return;
		}
		// The zero-second refresh sends the browser straight on to the application URL once it has
		// stored the cookie.
		entityBody = "\r\n<HTML><HEAD>" +
				"<meta http-equiv=\"refresh\" content=\"0;url=" + appliURL + "\">" +
				"</HEAD></HTML>";

		statusLine = "HTTP/1.0 200 OK" + CRLF;
		contentTypeLine = "Content-type: text/html" + CRLF;

		contentLengthLine = "Content-Length: " +
				entityBody.length() +
				CRLF;
		// Name, value and path come from the stored cookie, but the domain comes from the DOMAIN
		// constant.
		cookieLine = "Set-Cookie: " + cookie.getName() + "=" + 
				cookie.getValue() + ";path=" + cookie.getPath() + ";domain=" + Constants.getInstance().valueForKey("DOMAIN") + CRLF;
		
		LOGGER.trace("cookieLine" + cookieLine);
				
		output.write(statusLine.getBytes());
		output.write(serverLine.getBytes());
		output.write(contentTypeLine.getBytes());
		output.write(cookieLine.getBytes());
		output.write(contentLengthLine.getBytes());
		output.write(cookieLine.getBytes());

		// The empty line ends the headers; the body follows it.
		output.write(CRLF.getBytes());
		output.write(entityBody.getBytes());
		output.flush();
	}
	
	/**
	 * For "GET" it writes a 404 page; for "RAWGET" it writes the single byte 10. It then clears
	 * the ticket, so close() will not ask Dock to delete it.
	 */
	private void sendError(String method) throws IOException{
		String statusLine;
		String contentTypeLine;
		String serverLine = "TcpServer: Dock" + CRLF;
		String contentLengthLine;
		String entityBody;
		
		if(method.equalsIgnoreCase("GET")){
			statusLine = "HTTP/1.0 404 Not Found" + CRLF;
			contentTypeLine = "text/html";
			entityBody = "<HTML><HEAD><TITLE>404 Not Found</TITLE></HEAD>" +
					"<BODY>404 Not Found</BODY></HTML>";
			contentLengthLine = "";
			output.write(statusLine.getBytes());
			output.write(serverLine.getBytes());
			output.write(contentTypeLine.getBytes());
			output.write(contentLengthLine.getBytes());
			output.write(CRLF.getBytes());
			output.write(entityBody.getBytes());
		}
	
		else if(method.equalsIgnoreCase("RAWGET")){
			LOGGER.info("Envoi login error...");
			DataOutputStream data = new DataOutputStream(socket.getOutputStream());
			data.writeByte(10);
		}
		
		//on oublie le ticket avant de fermer la connexion
		ticket = null;
		close();
	}
	
	/**
	 * "/12345?x=1" becomes "12345". A '?' at index 0 is not cut off because end must be above 0.
	 */
	private void extractTicket(StringTokenizer s){
		//on extrait le ticket de l'url
		ticket =  s.nextToken();
		ticket = ticket.replaceFirst("/", "");
		int end = ticket.indexOf('?');
		if(end > 0) ticket = ticket.substring(0, end);
		LOGGER.info("ticket: " + ticket);
	}
	
	/**
	 * The steps run in order inside one try block, so an exception in any step skips the later
	 * ones, including the ticket deletion, and is only logged.
	 */
	private void close(){
		try {
			output.flush();
			output.close();
			br.close();
			socket.close();
			LOGGER.info("Communication.close()");
			if(ticket != null) Dock.deleteTicket(Long.parseLong(ticket));
		} catch (Exception e) {LOGGER.error(e.getMessage(), e);}
	}

	
}
