/*
 * Stand-in for the operator gateways' MO queue, in memory: send_mo fills it, get_mo hands out the
 * oldest MO whatever product is asked for ("all-product" or any other), query_info answers its size
 * for each name asked.
 */
package standin;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.MessageArrivedListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class MOQueue implements MessageArrivedListener {

	private static final Logger logger = Logger.getLogger(MOQueue.class);

	private final LinkedList<MOMessage> queue = new LinkedList<MOMessage>();

	public synchronized void sendMOMessage(MOMessage m, String remoteHost) {
		queue.addLast(m);
		notifyAll();
		logger.info("MO queued from=" + remoteHost + " size=" + queue.size() + " " + MessageLogFormatter.format(m));
	}

	public synchronized MOMessage getMOMessage(String product, long timeout, String remoteHost) {
		waitFor(timeout);
		MOMessage m = queue.pollFirst();
		// handed out as the operator's own MO: not simulated, the spcode and toicp joined as the gateway sends them
		if (m != null) m = new SmSMOMessage(m.getCompanyCode(), m.getSpCode() + m.getToicp(), m.getFromMobile(), m.getFeeCode(), m.getLinkId(), 0, m.getContent());
		if (m != null) logger.info("MO taken by=" + remoteHost + " product=" + product + " " + MessageLogFormatter.format(m));
		return m;
	}

	public synchronized Map queryQueuesInfo(String[] products, long waitTime, String remoteHost) {
		waitFor(waitTime);
		Map<String, Integer> sizes = new HashMap<String, Integer>();
		for (String p : products) sizes.put(p, queue.size());
		return sizes;
	}

	/** waits while the queue is empty, up to timeout ms */
	private void waitFor(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long rest;
		while (queue.isEmpty() && (rest = end - System.currentTimeMillis()) > 0) {
			try {
				wait(rest);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
