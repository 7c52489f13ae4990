/*
 * Hands incoming BEEP MSG messages from the library's callback thread to a consumer thread waiting
 * with a timeout. Messages queue in FIFO order, and sessionClosed marks the receiver closed and
 * wakes the waiter. All state is guarded by this object's monitor, and reset clears both the queue
 * and the closed mark for reuse.
 */
package com.brivavex.ms.beep;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.RequestHandler;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;

public class BeepReceiver implements RequestHandler, SessionListener{

	private boolean closed = false;
	private LinkedList replies = new LinkedList();

	public synchronized void reset() {
		closed = false;
		replies.clear();
	}

	public synchronized void receiveMSG(MessageMSG message) {
		replies.add(message);
		// notify wakes a single waiter, so one consumer per receiver is expected.
		this.notify();
	}

	/**
	 * Waits at most once. It returns the oldest message, or null if the timeout passes with
	 * nothing queued. Once the queue is empty and the session is closed, it throws
	 * NoSuchElementException. A timeout of 0 waits until notified.
	 */
	public synchronized MessageMSG getNextMessage(long timeout) throws BEEPInterruptedException {
		if (replies.size() == 0){
			if(closed) throw new NoSuchElementException("session has been closed");
			try {
				wait(timeout);
			}
			catch (InterruptedException x) {
				throw new BEEPInterruptedException(x.getMessage());
			}
		}
		if (replies.size() == 0){
			if(closed) throw new NoSuchElementException("session has been closed");
			else return null;
		}
		MessageMSG message = (MessageMSG)replies.removeFirst();
		return message;

	}
	
	public void greetingReceived(SessionEvent event){}

	public synchronized void sessionClosed(SessionEvent event) {
		closed = true;
		this.notify();
	}

	public void sessionReset(SessionResetEvent event){
	}


}
