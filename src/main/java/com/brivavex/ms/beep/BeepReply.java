/*
 * Collects the replies to a sent BEEP request for a thread that reads them one at a time. RPY, ERR
 * and ANS messages are queued under this object's monitor, and each wakes the reader. A NUL
 * message or a session close marks the exchange complete. getNextReply also marks it complete when
 * it returns any message whose type is not 4.
 */
package com.brivavex.ms.beep;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.ReplyListener;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;

public class BeepReply implements ReplyListener,SessionListener{

	private boolean complete = false;
	private LinkedList replies = new LinkedList();
	private long timeout;
	/**
	 * Logs under BeepServer's logger name, not this class's.
	 */
	private Logger log = Logger.getLogger(BeepServer.class);

	public BeepReply(long timeout){
		this.timeout = timeout;
	}

	public void setTimeout(long timeout){
		this.timeout = timeout;
	}
	
	/**
	 * Waits at most one timeout. It returns the oldest reply, or throws BEEPInterruptedException
	 * if nothing arrives in time. Once complete and the queue is empty, it throws
	 * NoSuchElementException, both before and after waiting.
	 */
	public synchronized Message getNextReply() throws BEEPInterruptedException {
		if (replies.size() == 0){
			if(complete) throw new NoSuchElementException("unkown reason before waiting,please check log");
			try {
				wait(timeout);
			}
			catch (InterruptedException x) {
				throw new BEEPInterruptedException(x.getMessage());
			}
		}
		if (replies.size() == 0){
			if(complete) throw new NoSuchElementException("unkown reason after waiting,please check log");
			else throw new BEEPInterruptedException("timeout for ["+timeout+"]ms");
		}
		Message message = (Message)replies.removeFirst();
		if(message.getMessageType() != 4){
			complete = true;
		}
		return message;

	}

	/**
	 * Must be called before reusing this object for another request; otherwise the completion flag
	 * from the last exchange makes getNextReply throw at once.
	 */
	public synchronized void reset() {
		complete = false;
		replies.clear();
	}

	private synchronized void setMessage(Message message) {
		replies.add(message);
		this.notify();
	}

	public void receiveRPY(Message message) {
		setMessage(message);
	}

	public void receiveERR(Message message) {
		setMessage(message);
	}

	public void receiveANS(Message message) {
		setMessage(message);
	}

	/**
	 * Queues nothing; it only ends the exchange, so a waiting reader gets NoSuchElementException
	 * when the queue is empty.
	 */
	public synchronized void receiveNUL(Message message) {
		if(log.isDebugEnabled()){
			log.debug("[receiveNUL] ["+message.getChannel().getProfile()+"] ["+message.getChannel().getSession()+"]");
		}
		complete = true;
		this.notify();
	}

	public void greetingReceived(SessionEvent event){}

	public synchronized void sessionClosed(SessionEvent event) {
		if(log.isDebugEnabled()){
			log.debug("[sessionClosed]");
		}
		complete = true;
		this.notify();
	}
	public void sessionReset(SessionResetEvent event){
	}


}
