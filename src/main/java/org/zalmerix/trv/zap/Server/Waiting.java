package org.zalmerix.trv.zap.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accept loop that gives each client its own Communication thread.
 */
public class Waiting extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(Waiting.class);
	
	private final ServerSocket server;
	
	public Waiting(ServerSocket server){
		this.server = server;
	}
		
	public void run(){
		while(!server.isClosed()){	//tant que le serveur n'est pas ferme
			try {
				// Blocks here. Closing the server socket makes accept throw, then the loop test
				// ends the thread.
				Socket client = server.accept();	//attente d'une communication
				LOGGER.info("Connexion tcp acceptee");
				Communication com = new Communication(client);	//si un client se presente, on le traite immediatement
				com.start();
				} catch (IOException e) {LOGGER.error(e.getMessage(), e);}
		}
	}
}
