// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.ProfileRegistry;

/**
 * Each listen call blocks until one session arrives. The server socket of an address and port
 * stays open across calls; an interrupt of the listening thread closes it and throws.
 */
public class TCPSessionCreator {

	private static final Map<String, ServerSocket> servers = new HashMap<String, ServerSocket>();

	public static TCPSession listen(int port, ProfileRegistry registry) throws BEEPException {
		return listen(null, port, registry);
	}

	public static TCPSession listen(String address, int port, ProfileRegistry registry) throws BEEPException {
		String key = address + ":" + port;
		ServerSocket server;
		synchronized (servers) {
			server = servers.get(key);
			if (server == null) {
				try {
					server = new ServerSocket(port, 50, address == null ? null : InetAddress.getByName(address));
					server.setSoTimeout(200);
				} catch (IOException e) {
					throw new BEEPException("listen on " + key + " failed: " + e);
				}
				servers.put(key, server);
			}
		}
		while (true) {
			try {
				if (Thread.currentThread().isInterrupted()) {
					throw new BEEPInterruptedException("listen on " + key + " interrupted");
				}
				Socket socket = server.accept();
				return new TCPSession(socket, registry, false);
			} catch (SocketTimeoutException e) {
				// look at the interrupt flag again
			} catch (IOException | BEEPInterruptedException e) {
				synchronized (servers) {
					servers.remove(key);
				}
				try {
					server.close();
				} catch (IOException ex) {
					// closing anyway
				}
				throw e instanceof BEEPException ? (BEEPException) e : new BEEPException(e.toString());
			}
		}
	}
}
