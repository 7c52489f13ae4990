package com.brivavex.ms.util.monitor;

import com.brivavex.ms.beep.BeepServer;
import com.brivavex.ms.server.mo.core.concrete.AdvanceMOGatewayServer;
import com.brivavex.ms.server.mo.core.concrete.AdvanceProductQueueManager;
import com.brivavex.ms.server.mo.core.concrete.DefaultMOGatewayServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The key=value lines of the status pages under /monitor that the monitor services read.
 */
public class StatusPage {

	/** beepserver.jsp: alive and warning flags, then the number of sessions per remote IP. */
	public static String beepServer(BeepServer server) {
		StringBuffer sb = new StringBuffer();
		sb.append("beepserver.alive=").append(server.isBeepServerAlive()).append("\n");
		sb.append("beepserver.warning=").append(server.isBeepServerWarning()).append("\n");
		HashMap<String, ArrayList> sessions = new HashMap<String, ArrayList>(server.getSessionMap());
		for (Map.Entry<String, ArrayList> e : sessions.entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue().size()).append("\n");
		}
		return sb.toString();
	}

	/** mogateway.jsp: the queue-full warning flag, then the MOs queued per "spId.node". */
	public static String moGateway(Object server) {
		boolean warning;
		Hashtable nodes;
		if (server instanceof DefaultMOGatewayServer) {
			warning = ((DefaultMOGatewayServer) server).isMoGategayWarning();
			nodes = ((DefaultMOGatewayServer) server).getNodeStatTable();
		} else {
			warning = ((AdvanceMOGatewayServer) server).isMoGategayWarning();
			nodes = ((AdvanceMOGatewayServer) server).getNodeStatTable();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("mogateway.warning=").append(warning).append("\n");
		for (Iterator it = nodes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(e.getKey()).append("=").append(e.getValue()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * mo_queue_moniter.jsp: only "&lt;queue&gt;.left=&lt;MOs waiting&gt;" lines, since every key
	 * is read as a queue and the last five characters are cut off for the alert text.
	 */
	public static String moQueue(Object server) {
		StringBuffer sb = new StringBuffer();
		if (server instanceof DefaultMOGatewayServer) {
			Map queues = ((DefaultMOGatewayServer) server).getAllProductQueuesInfo();
			for (Iterator it = queues.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append(e.getKey()).append(".left=").append(((int[]) e.getValue())[0]).append("\n");
			}
		} else {
			AdvanceProductQueueManager pqm = AdvanceProductQueueManager.getInstance();
			AdvanceProductQueueManager.QueueConf[] qcs = pqm.getAllQueueConf();
			for (int i = 0; i <= qcs.length; i++) {
				String name = i < qcs.length ? qcs[i].getQueueName() : AdvanceProductQueueManager.DEFAULT_QUEUE_NAME;
				sb.append(name).append(".left=").append(pqm.getQueue(name).elementNum()).append("\n");
			}
		}
		return sb.toString();
	}
}
