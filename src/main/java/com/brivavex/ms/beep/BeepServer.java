/*
 * Runs a BEEP listener on its own thread, accepting one TCP session per loop and recording it in
 * sessionMap under the peer's IP address. Set the port, address and profiles first, then call
 * init, which builds the profile registry before the thread starts. Each IP is held to
 * MAX_SESSION_NUM sessions: dead sessions are pruned first, then the oldest quarter are forcibly
 * closed. sessionClosed removes closed sessions from the map, and destroy stops the loop.
 */
package com.brivavex.ms.beep;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;
import org.beepcore.beep.transport.tcp.TCPSession;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;

public class BeepServer implements Runnable, SessionListener{
	private int port;
	ProfileRegistry reg;
	String address = null;
	private boolean runFlag = true;
	Thread thread = null;
	
	/**
	 * Maximum number of sessions tracked per remote IP address.
	 */
	private int MAX_SESSION_NUM = 64;
	
	List<BeepMsProfile> profiles = new LinkedList<BeepMsProfile>();

	private static Logger log = Logger.getLogger(BeepServer.class);
	
	/**
	 * Maps a peer IP to its sessions in the order they were added. All access synchronizes on the
	 * map itself, which callers of getSessionMap should also do.
	 */
	protected HashMap<String,ArrayList<TCPSession>> sessionMap = new HashMap<String,ArrayList<TCPSession>>();
	
	public BeepServer(){
	}
		
	public HashMap<String,ArrayList<TCPSession>> getSessionMap(){
		return sessionMap;
	}

	public void setPort(int port){
		this.port = port;
	}

	public void setAddress(String address){
		this.address = address;
	}

	public void setProfileList(List<BeepMsProfile> l){
		this.profiles = l;
	}

	public void init() throws Exception{
		// configure must come first because run passes reg to every listen call.
		configure();
		runFlag = true;
		thread = new Thread(this,"Beep-Server-Thread");
		thread.start();
	}
	
	public boolean isBeepServerAlive(){
		// Valid only after init; before that, thread is null and this throws.
		return runFlag && thread.isAlive();
	}
	
	/**
	 * Set when a listen attempt fails and stays set until clearWarningFlag.
	 */
	boolean warningFlag = false;
	public boolean isBeepServerWarning(){
		return warningFlag;
	}
	
	public void clearWarningFlag(){
		warningFlag = false;
	}

	public void configure() throws Exception{
		reg = new ProfileRegistry();

		for (int i = 0; i < profiles.size(); i++) {
			BeepMsProfile profile = profiles.get(i);
			String uri = profile.getUri();
			SessionTuningProperties tuning = null;
			// Each profile's init result becomes the start-channel listener for its URI, with the
			// profile's own tuning properties.
			reg.addStartChannelListener(uri,profile.init(uri,null),profile.getSessionTuningProperties());
		}
		
	}

	public void destroy() {
		// runFlag is cleared before the interrupt, so the exception that wakes the loop ends run
		// instead of causing a retry.
		runFlag = false;
		thread.interrupt();
	}

	public void run(){
		try{
			while (runFlag) {
				try{
					TCPSession session = null;

					if(address == null || address.trim().length() == 0){
						// Blocks until one peer connects and returns that single session; the
						// port-only form is used when address is null or blank.
						session = TCPSessionCreator.listen(port, reg);
					}else{
						session = TCPSessionCreator.listen(address,port, reg);
					}
					session.addSessionListener(this);
					
					String ip = session.getSocket().getInetAddress().getHostAddress();
					ArrayList<TCPSession> al;
					// Stays empty unless the forced eviction below replaces it, so the close loop
					// after the lock normally does nothing.
					TCPSession[] ss = new TCPSession[0];
					synchronized(sessionMap){
						al = sessionMap.get(ip);
						if(al == null){
							al = new ArrayList<TCPSession>();
							sessionMap.put(ip,al);
						}
						log.info("[session] [connect] ["+BeepServer.toString(session)+"] [current:"+al.size()+"] [max:"+MAX_SESSION_NUM+"]");
						if(al.size() < MAX_SESSION_NUM){
							al.add(session);
						}else{
							//移除已经不可用的连接（状态 7:CLOSED, 8:ABORTED, 6:CLOSING）
							ss = al.toArray(new TCPSession[0]);
							for(int i=0;i<ss.length;i++){
								if(ss[i].getState() == 7 || ss[i].getState() == 8 || ss[i].getState() == 6 || ss[i].getSocket() == null){
									al.remove(ss[i]);
								}
							}
							if(al.size() < MAX_SESSION_NUM){
								al.add(session);
								// Room was freed by pruning, so no forced close is needed.
								continue;
							}
							//严格控制连接数目，如果超出了最大的主机连接数目，那么强行关闭部分连接
							log.warn("[session] [too-many-connection-and-force-close-half] ["+BeepServer.toString(session)+"] [current:"+al.size()+"] [max:"+MAX_SESSION_NUM+"]");
							// Example: with 64 live sessions, ss.length is 64, so ss[0..15], the
							// 16 oldest, are removed and the new session is added, leaving 49.
							ss = al.toArray(new TCPSession[0]);
							for(int i=0;i<(ss.length/4);i++){
								al.remove(ss[i]);
							}
							al.add(session);
						}
					}
					// Closing happens after leaving the synchronized block, so sessionMap is not
					// locked during network closes.
					for(int i=0;i<(ss.length/4);i++){
						try{
							ss[i].close();
						}catch(Exception e){
							log.warn("[session] [force-close-falied] ["+BeepServer.toString(ss[i])+"] [current:"+al.size()+"] [max:"+MAX_SESSION_NUM+"]",e);
						}
					}
				}catch(Throwable e){
					// After destroy, any failure ends the thread quietly.
					if (!runFlag) {
						return;
					}
					// Other failures print to stdout, raise warningFlag, pause 1 s and try to
					// listen again.
					System.out.println("Beep Server on address[" + address + "] and port[" + port + "] listen error and will sleep 1s for next listen:");
					e.printStackTrace(System.out);
					warningFlag = true;
					try{
						Thread.sleep(1000);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					log.error("Listener Error", e);
					continue;
				}
			}
		}catch(Throwable e){
			// Anything escaping the loop ends the thread, after which isBeepServerAlive returns
			// false.
			log.error("Listener exiting",e);
		}
	}

	public void greetingReceived(SessionEvent event){}
	public void sessionClosed(SessionEvent event){
		TCPSession session = (TCPSession)event.getSource();
		String ip = "";
		// Without a socket the key is "", which normally matches no list, so the session stays in
		// its IP list until run prunes it.
		if(session != null && session.getSocket() != null){
			ip = session.getSocket().getInetAddress().getHostAddress();
		}
		synchronized(sessionMap){
			ArrayList<TCPSession> al = sessionMap.get(ip);
			if(al != null){
				al.remove(session);
				log.info("[session] [close] ["+BeepServer.toString(session)+"] [current:"+al.size()+"] [max:"+MAX_SESSION_NUM+"]");
			}else{
				log.info("[session] [close] ["+BeepServer.toString(session)+"] [current:"+"-"+"] [max:"+MAX_SESSION_NUM+"]");
			}
		}
	}
	public void sessionReset(SessionResetEvent event){
	}

	/**
	 * Maps the numeric session state to a name, using UNKNOWN for any other value, and appends the
	 * socket's string or "-" when there is no socket.
	 */
	public static String toString(TCPSession session){
		if(session == null){
			return "tcpsession:null";
		}
		int state = session.getState();
		String stateStr = "UNKNOWN";
		if(state == 8){
			stateStr = "SESSION_STATE_ABORTED";
		}else if(state == 2){
			stateStr = "SESSION_STATE_ACTIVE";
		}else if(state == 5){
			stateStr = "SESSION_STATE_CLOSE_PENDING";
		}else if(state == 7){
			stateStr = "SESSION_STATE_CLOSED";
		}else if(state == 6){
			stateStr = "SESSION_STATE_CLOSING";
		}else if(state == 1){
			stateStr = "SESSION_STATE_GREETING_SENT";
		}else if(state == 0){
			stateStr = "SESSION_STATE_INITIALIZED";
		}else if(state == 4){
			stateStr = "SESSION_STATE_TUNING";
		}else if(state == 3){
			stateStr = "SESSION_STATE_TUNING_PENDING";
		}
		
		Socket s = session.getSocket();
		if(s == null){
			session.getState();
			return "tcpsession:"+stateStr+":-";
		}
		return "tcpsession:"+stateStr+":"+s;
	}
}
