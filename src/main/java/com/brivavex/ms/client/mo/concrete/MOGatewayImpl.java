/*
 * Delivers MO messages through an MOTransport, either at once or after a delay kept by a
 * PersistTimer, which saves scheduled messages to a file. When a message is due, the timer uses
 * this class as its task factory: each message is wrapped in a task that calls sendDirectly.
 * setPersistFilename and setMOTransport must precede init and send.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.client.mo.MOGateway;
import com.brivavex.ms.client.mo.MOTransport;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.timer.PersistTimer;
import com.brivavex.tools.timer.PersistTimerTask;
import com.brivavex.tools.timer.PersistTimerTaskFactory;

import java.io.File;
import java.io.Serializable;

public class MOGatewayImpl implements MOGateway, PersistTimerTaskFactory {

	protected PersistTimer m_timer;
	
	protected String m_persistFilename;
	
	protected File m_persistFile;
	
	public void setPersistFilename(String filename) {
		m_persistFile = new File(filename);
	}
	
	public void init() throws Exception {
		// The timer receives this object as its task factory and the file set by
		// setPersistFilename, so that setter must be called first.
		m_timer = new PersistTimer(this, true, m_persistFile);
		m_timerStarted = true;
	}
	
	protected boolean m_timerStarted = false;
	
	protected MOTransport m_trans;
	
	public void setMOTransport(MOTransport transport ) {
		m_trans = transport;
	}

	public MOMessage receive(String productId) {
		try{
			MOMessage mo = m_trans.receive(productId);
			return mo;
		}catch(Exception e){
			// any transport failure is reported as no message
			return null;
		}
	}

	public void send(MOMessage mo) {
		send(mo, 0);
	}

	public void send(MOMessage mo, long delay) {
		assertTransportNotNull();
		assertTimerStarted();
		// A negative delay is clamped, e.g. -5 becomes 0, so the message is scheduled for
		// immediate delivery.
		if (delay < 0) {
			delay = 0;
		}
		m_timer.schedule(mo, delay);
	}

	public void sendDirectly(MOMessage mo) throws Exception {
		m_trans.send(mo);
	}
	
	protected void assertTransportNotNull() {
		if (m_trans == null) {
			throw new IllegalStateException("no transport be set");
		}
	}
	
	protected void assertTimerStarted() {
		if (!m_timerStarted) {
			throw new IllegalStateException("no timer be started");
		}
	}

	/**
	 * Called by the timer for stored objects; anything that is not an MOMessage is rejected with
	 * IllegalArgumentException.
	 */
	public PersistTimerTask createTimerTask(Serializable obj) {
		if (obj instanceof MOMessage) {
			return new PersistTimerTaskImpl((MOMessage) obj);
		} else {
			throw new IllegalArgumentException("obj not implement MOMessage");
		}
	}
	
	public class PersistTimerTaskImpl extends PersistTimerTask {

		public PersistTimerTaskImpl(MOMessage message) {
			super(message);
		}

		/**
		 * A failed send is only printed; the message is not scheduled again.
		 */
		public void run(Serializable obj) {
			try {
				sendDirectly((MOMessage) obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
