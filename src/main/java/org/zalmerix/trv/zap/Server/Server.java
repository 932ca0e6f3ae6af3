/*
 * Opens a ServerSocket on a port the system picks and publishes that port number as a string in
 * Constants.SERVER_PORT. accept() starts a Waiting thread on the socket, and close() shuts the
 * socket.
 */
package org.zalmerix.trv.zap.Server;

import java.io.IOException;
import java.net.ServerSocket;

import org.zalmerix.trv.zap.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {

	private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);
	
	private final ServerSocket server;

	public Server() throws IOException{
		server = new ServerSocket(0);	//constructeur du server
		
		Constants.SERVER_PORT = Integer.toString(server.getLocalPort());
		LOGGER.info("Serveur running on port:" + Constants.SERVER_PORT);
	}

	public void accept(){
		// Each call starts another waiting thread on the same socket.
		Waiting wait = new Waiting(server);	//on cree un nouveau thread en attendant d'avoir un client
		wait.setPriority(Thread.MAX_PRIORITY);
		wait.start();
	}

	public void close() throws IOException{
		server.close();
	}
	
}
