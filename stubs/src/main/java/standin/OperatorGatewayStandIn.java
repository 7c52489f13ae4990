/*
 * Stand-in for the operator gateways (the outer MO and MT gateways this server talks to in a real
 * deployment): one program that serves them on this machine. Settings are system properties with
 * the keys and defaults of WEB-INF/ms.properties (gateway.host, gateway.beep.port, ...); arguments
 * key=value set them too. Each side is one class started here.
 */
package standin;

public class OperatorGatewayStandIn {

	public static void main(String[] args) throws Exception {
		for (String a : args) {
			int i = a.indexOf('=');
			if (i > 0) System.setProperty(a.substring(0, i), a.substring(i + 1));
		}
		MTLog mts = new MTLog();
		MOQueue mos = new MOQueue();
		BeepSide.start(mts, mos);
		LampSide.start(mts, mos);
		HttpSide.start(mts);
	}

	static String setting(String key, String def) {
		return System.getProperty(key, def);
	}
}
