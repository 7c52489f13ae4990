/*
 * Pulls one serialized Java object at a time from a server over a BEEP channel. getMessage
 * connects lazily through connect, sends a get_message request built by formatReceive, and waits
 * on the shared BeepReply listener. It then decodes the reply with parseMessage, turns an ERR into
 * an exception, or discards other frames. Connection state lives in session, channel and socket,
 * and clearing channel after a transport failure forces a fresh connect on the next call. The
 * scratch buffers are shared, so getMessage and parseMessage are synchronized.
 */
package com.brivavex.ms.client.stat.concrete;

import com.brivavex.ms.beep.BeepReply;
import com.brivavex.ms.client.stat.StatTransport;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MyBeepError;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStream;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;

public class BeepStatTransport implements StatTransport 
{
	protected String profileUri;
	protected String host;
	protected int port;
	/**
	 * Milliseconds allowed for the TCP connect; 5 * 1000 gives five seconds.
	 */
	protected int connectTimeout = 5* 1000;
	/**
	 * Floor for the socket read timeout in ms; connect uses the larger of this and its argument.
	 */
	protected int readTimeout = 3600 * 1000;
	protected Session session ;
	protected Channel channel ;
	protected Socket socket;
	public void setConnectTimeout(int timeout)
	{
		this.connectTimeout = timeout;
	}
	
	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}
	
	protected String version ="1.0.0";

	/**
	 * A single reply listener reused for every request: it is added to each new session and reset
	 * before each send, starting at 3000 * 10 = 30000 ms.
	 */
	protected BeepReply reply = new BeepReply(3000L * 10);

	public BeepStatTransport()
	{
	}

	public void setProfileUri(String uri)
	{
		this.profileUri = uri;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Tears down any prior session, socket and listener, then dials host:port, starts an initiator
	 * session and opens a channel on profileUri; the listener is added only after the channel
	 * opens.
	 */
	protected void connect(long readtimeout) throws Exception
	{
		if(this.session != null)
		{
			try{
				session.close();
			}catch(Exception e)
			{
				System.err.println("Beep: close previous session error when create newly session.");
				e.printStackTrace();
			}
			try{
				if(!socket.isClosed()) socket.close();
			}catch(Exception e){}
			session.removeSessionListener(reply);
		}
		session = null;
		channel = null;
		socket = null;
		
		
		try
		{
			ProfileRegistry pr = new ProfileRegistry();
			socket  = new Socket();
			socket.connect(new InetSocketAddress(host,port), connectTimeout);
			// Example: getMessage(10000) calls connect(20000), so the timeout is max(20000,
			// 3600000) = 3600000 ms; the one-hour default wins unless the caller asks for longer.
			socket.setSoTimeout((int)Math.max(readtimeout,readTimeout));
			session = TCPSession.createInitiator(socket, pr);
		}
		catch(ConnectException e)
		{
			try{
				// On a refused connection, pauses one second before rethrowing, which spaces out
				// callers that retry at once.
				Thread.sleep(1000);
			}catch(InterruptedException ex){ex.printStackTrace();}
			throw e;
		}
		catch(Exception e)
		{
			try{
				// Other setup failures close the half-opened socket before rethrowing.
				if(socket != null) socket.close();
			}catch(Exception ex){}
			throw e;
		}

		try
		{
			channel = session.startChannel(this.profileUri);
		}
		catch(BEEPError err)
		{
			throw err;
		}

		session.addSessionListener(reply);
	}

	public void close()
	{
		this.channel = null;
		if(this.session != null)
		{
			try{
				session.close();
			}catch(Exception e)
			{
				System.err.println("Beep: close previous session error when create newly session.");
				e.printStackTrace();
			}
			try{
				if(!socket.isClosed()) socket.close();
			}catch(Exception e){}
			session.removeSessionListener(reply);
		}
		this.session = null;
	}

	/**
	 * Reports disconnected when channel or session is missing, the session state is 5, 6, 7 or 8,
	 * or the TCP session has no socket.
	 */
	protected boolean isConnected()
	{
		if(channel == null || session == null || session.getState() == 6 || 
				session.getState() == 7 || session.getState() == 5 || session.getState() == 8
				|| ((TCPSession)session).getSocket() == null
			)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Blocks for about twice timeout for one message: reconnects if needed, sends the request,
	 * then maps the reply to an object, null, or an exception.
	 */
	public synchronized Object getMessage(long timeout) throws Exception
	{

		if (!isConnected())
		{
			try
			{
				connect(timeout*2);
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		if (channel == null)
		{
			throw new Exception("connect failed.");
		}

		reply.reset();
		// The reply wait is double the timeout sent in the request header, e.g. 20000 ms for a
		// 10000 ms request.
		reply.setTimeout(2 * timeout);

		OutputDataStream ods = formatReceive(timeout);

		try
		{
			channel.sendMSG(ods, reply);
		}
		catch (BEEPException e)
		{
			// A failed send clears channel so that isConnected forces a reconnect on the next
			// call.
			channel = null;
			throw e;
		}

		try
		{
			Message m = reply.getNextReply();

			// 3 = ERR
			if (m.getMessageType() == 3)
			{
				BEEPError be = MyBeepError.messageToBeepError(m);

				// The error text has the form class:message, which MSException.parser turns back
				// into the matching subclass.
				if(be.getCode() == 599)//服务器异常，Exception转换到客户端
				{
					throw MSException.parser(be.getMessage());
				}
				else
				{
					throw new Exception(be.getMessage());
				}
			}
			// 2 = RPY
			else if (m.getMessageType() == 2)
			{
				InputDataStream data = m.getDataStream();
				Object mo = parseMessage(data);
				if(mo != null)
					return mo;
				else
					return null;
			}
			else
			{
				// Any other message type is drained into tmpBytes, up to 1024 bytes, and yields
				// null.
				InputDataStreamAdapter adapter = m.getDataStream().getInputStream();
				adapter.read(tmpBytes);
				return null;
			}
		}
		catch (MSException e)
		{
			// MSExceptions keep the channel, while any other failure below clears it to force a
			// reconnect.
			throw e;
		}
		catch (Exception e)
		{
			channel = null;
			throw e;
		}
	}

	protected byte[] tmpBytes = new byte[1024];
	
	/**
	 * Returns null when the empty-message header is true; otherwise reads the whole body into
	 * buffer and deserializes one object from it.
	 */
	public synchronized Object parseMessage(InputDataStream data) throws Exception
	{
		InputDataStreamAdapter adapter = data.getInputStream();
		String s = adapter.getHeaderValue("empty-message");
		if(s.equalsIgnoreCase("true"))
		{
			return null;
		}
		
		buffer.reset();
		int n = 0;
		// Each read waits up to 3000 ms, and the loop ends when read returns 0 or less, so the
		// full body collects in buffer, which was reset above.
		while ((n = adapter.read(tmpBytes, 0, tmpBytes.length, 3000L)) > 0)
		{
			buffer.write(tmpBytes, 0, n);
		}
		
		ObjectInputStream input = new ObjectInputStream(
				new ByteArrayInputStream(buffer.getBuffer(),0, buffer.size())
		);
		// Only java.** and com.brivavex.** classes are admitted; the trailing !* rejects every
		// other class.
		input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.brivavex.**;!*"));
		Object obj = input.readObject();
		return obj;
		
	}
	
	/**
	 * Reusable buffer, 8192 bytes at the start, that holds the received body between reading and
	 * deserialization.
	 */
	protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);
	/**
	 * Builds a request with no body, carrying method and timeout headers, and marks it complete so
	 * it can be sent whole.
	 */
	public OutputDataStream formatReceive(long timeout)
	{
		StringOutputDataStream o = new StringOutputDataStream("");
		o.setHeaderValue("method", "get_message");
		o.setHeaderValue("timeout", "" + timeout);
		o.setComplete();
		return o;
	}
}
