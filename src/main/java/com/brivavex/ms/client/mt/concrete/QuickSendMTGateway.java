/*
 * Accepts MT messages into a bounded queue and sends them from a fixed set of worker threads, each
 * owning one BeepMTTransport. init creates the queue and starts transportNum threads that all run
 * this object's run method. send only pushes onto the queue; each worker pops with a one-second
 * wait and sends through its own transport until interrupted, then closes it. The setters affect
 * only a later init.
 */
package com.brivavex.ms.client.mt.concrete;

import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.tools.queue.DefaultQueue;

import org.apache.log4j.Logger;

public class QuickSendMTGateway implements MTGateway,Runnable{
	
	protected Logger logger = Logger.getLogger(this.getClass());
	
	protected int transportNum = 5;
	protected BeepMTTransport[] transports = null;
	protected Thread[] threads = null;
	
	protected String profileUri = "beep://gateway.example/mt";
	protected String host;
	protected int port;
	protected int maxQueueSize = 4096;
	
	protected DefaultQueue queue = null;
	
	public void setTransportNum(int num){
		this.transportNum = num;
	}

	public void setProfileUri(String uri){
		this.profileUri = uri;
	}

	public void setHost(String host){
		this.host = host;
	}
	
	public void setPort(int port){
		this.port = port;
	}

	public void setMaxQueueSize(int s){
		this.maxQueueSize = s;
	}

	public void init() throws Exception{
		queue = new DefaultQueue(maxQueueSize);
		transports = new BeepMTTransport[transportNum];
		threads = new Thread[transportNum];
		for(int i=0;i<transportNum;i++){
			transports[i] = new BeepMTTransport();
			transports[i].setHost(this.host);
			transports[i].setPort(this.port);
			transports[i].setProfileUri(profileUri);
			// Every thread shares this Runnable; run finds its own slot by matching itself in
			// threads, which is filled before each start.
			threads[i] = new Thread(this ,"QuickSend-Thread-"+(i+1));
			threads[i].start();
		}
	}

	public void destroy(){
		for(int i=0;i<threads.length;i++){
			threads[i].interrupt();
		}
	}
	
	/**
	 * Returns once the message is queued; delivery happens later on a worker thread, where a
	 * failure is only logged.
	 */
	public void send(MTMessage message){
		queue.push(message,0L);
	}
	
	public void send(MTMessage message,long delay){
		throw new UnsupportedOperationException();
	}
	
	public void sendDirectly(MTMessage message) throws Exception{
		send(message);
	}
	
	public void run(){
		// If the current thread is not one of the workers, index stays -1 and the loop never runs.
		int index = -1;
		for(int i=0;i<threads.length;i++){
			if(Thread.currentThread() == threads[i]){
				index = i;
			}
		}
		
		while(index !=-1 && !Thread.currentThread().isInterrupted()){
			try{
				MTMessage message = (MTMessage)queue.pop(1000L);
				// A null pop after the wait loops back to the interrupt check, so an idle worker
				// rechecks it about once a second.
				if(message == null) continue;
				long startTime = System.currentTimeMillis();
				try{
					transports[index].send(message);
					if(logger.isDebugEnabled()){
						logger.debug("["+Thread.currentThread().getName()+"] [send_succ] [" + queue.size() + "] "+ BeepMTTransport.format(message) + " ["+(System.currentTimeMillis()-startTime)+"ms]");
					}
				}catch(Exception e){
					logger.error("["+Thread.currentThread().getName()+"] [send_failed] [" + queue.size() + "] "+ BeepMTTransport.format(message) + " ["+(System.currentTimeMillis()-startTime)+"ms]",e);
				}
			}catch(Throwable e){
				logger.error("["+Thread.currentThread().getName()+"] [unknown_error:]",e);
			}
		}
		
		if(index !=-1){
			transports[index].close();
		}
		logger.info("["+Thread.currentThread().getName()+"] [index:"+index+"] [will_stop]");
	}
}
