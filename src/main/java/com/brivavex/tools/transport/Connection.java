/*
 * Reads length-prefixed frames from one socket channel on its own daemon thread, turns each into a
 * Message through the factory, and writes frames under the connection's lock. writeMessage files a
 * request in pendingRequests by sequence number before writing it. The reader then pairs the
 * response with that request and hands both to the handler. Incoming requests run on a shared
 * pool, and any non-null answer goes back through the same synchronized write. A read failure or
 * EOF ends the loop and closes the connection, which also drops every pending request.
 */
package com.brivavex.tools.transport;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * One LAMP connection over a blocking SocketChannel, read by its own thread. Responses are matched
 * to the written requests by sequence number; requests are handled on a shared pool so a slow
 * handler does not hold up the other messages on the connection.
 */
public class Connection implements Runnable {

	private static final Logger logger = Logger.getLogger(Connection.class);

	/** The longest frame read; a longer declared length closes the connection. */
	private static final int MAX_FRAME_LENGTH = 16 << 20;

	/**
	 * Shared by every Connection: the cached pool adds a thread for each handler running at once,
	 * and the threads are daemons so they do not keep the JVM alive.
	 */
	private static final ExecutorService requestPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Lamp-Request");
		t.setDaemon(true);
		return t;
	});

	protected SocketChannel channel;
	protected AbstractMessageFactory messageFactory;
	protected volatile MessageHandler handler;
	/**
	 * Keyed by request sequence number. Filled by writeMessage, emptied by the reader as responses
	 * arrive, and cleared on close, so writer threads and the reader touch it at the same time.
	 */
	protected Map<Long, RequestMessage> pendingRequests = new ConcurrentHashMap<Long, RequestMessage>();
	protected volatile boolean closed = false;

	public Connection(SocketChannel channel, AbstractMessageFactory messageFactory) {
		this.channel = channel;
		this.messageFactory = messageFactory;
	}

	/** Starts the reader thread. */
	public void start() {
		Thread t = new Thread(this, "Lamp-Connection-" + channel.socket().getRemoteSocketAddress());
		t.setDaemon(true);
		t.start();
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setMessageHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public boolean isClosed() {
		return closed;
	}

	public void writeMessage(RequestMessage message) throws IOException {
		// Registered before the write so that a response arriving before write returns still finds
		// its request. It is removed again if the write fails.
		pendingRequests.put(message.getSequnceNum(), message);
		try {
			write(message);
		} catch (IOException e) {
			pendingRequests.remove(message.getSequnceNum());
			throw e;
		}
	}

	/**
	 * Synchronized so that frames from writeMessage and from pool threads never interleave on the
	 * channel. The loop is there because one channel write may send only part of the buffer.
	 */
	protected synchronized void write(Message message) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(message.getLength());
		message.writeTo(buffer);
		buffer.flip();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	public void close() {
		// Set before the channel closes, so the reader's resulting exception is not logged as an
		// unexpected close.
		closed = true;
		try {
			channel.close();
		} catch (IOException e) {
			logger.warn("[close] [error] " + e);
		}
		pendingRequests.clear();
	}

	public void run() {
		int n = messageFactory.getNumOfByteForMessageLength();
		try {
			while (!closed) {
				ByteBuffer head = ByteBuffer.allocate(n);
				readFully(head);
				// Example: head bytes 00 00 00 14 give len 20, which is the 4-byte prefix, a
				// 4-byte type, a 4-byte sequence and an 8-byte body. A len below 4 cannot hold its
				// own prefix, and the cap bounds the allocation below.
				int len = (int) messageFactory.byteArrayToNumber(head.array(), 0, n);
				if (len < n || len > MAX_FRAME_LENGTH) throw new IOException("bad frame length " + len);
				byte[] frame = new byte[len];
				// The prefix is copied back because the factory parses the whole frame from offset
				// 0, length included.
				System.arraycopy(head.array(), 0, frame, 0, n);
				readFully(ByteBuffer.wrap(frame, n, len - n));
				Message message;
				try {
					message = messageFactory.newMessage(frame, 0, len);
				} catch (MessageFormatErrorException e) {
					// The frame was read whole, so the stream stays in step.
					logger.warn("[read] [skip-frame] [" + channel.socket().getRemoteSocketAddress() + "] " + e.getMessage());
					continue;
				}
				if (message instanceof ResponseMessage) {
					// Removing the entry means a second response with the same sequence number
					// finds nothing and is only logged.
					RequestMessage request = pendingRequests.remove(message.getSequnceNum());
					MessageHandler h = handler;
					if (request != null && h != null) {
						h.receiveResponseMessage(this, request, (ResponseMessage) message);
					} else {
						logger.warn("[read] [no-request] [" + message.getTypeDescription() + "] [" + message.getSequenceNumAsString() + "]");
					}
				} else {
					// Anything that is not a ResponseMessage is treated as a request and handed to
					// the pool, so this thread keeps reading while the handler works.
					requestPool.execute(() -> handleRequest((RequestMessage) message));
				}
			}
		} catch (Exception e) {
			if (!closed) logger.info("[read] [connection-closed] [" + channel.socket().getRemoteSocketAddress() + "] " + e);
		} finally {
			close();
		}
	}

	protected void handleRequest(RequestMessage request) {
		try {
			// Runs on a pool thread. Handler exceptions are logged here and do not close the
			// connection.
			ResponseMessage response = handler.receiveRequestMessage(this, request);
			if (response != null) write(response);
		} catch (Exception e) {
			logger.warn("[handle] [error] [" + request.getTypeDescription() + "] [" + request.getSequenceNumAsString() + "]", e);
		}
	}

	private void readFully(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// A return of -1 means the peer closed its side, which ends the read loop through the
			// EOFException.
			if (channel.read(buffer) < 0) throw new EOFException("connection closed by peer");
		}
	}
}
