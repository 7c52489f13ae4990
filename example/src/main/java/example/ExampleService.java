package example;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.concrete.BeepMOTransport;
import com.brivavex.ms.client.mo.concrete.MOAgentImpl;
import com.brivavex.ms.client.mo.concrete.MOGatewayImpl;
import com.brivavex.ms.client.mo.concrete.MOSessionManagerImpl;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.client.mt.concrete.DefaultMTGateway;
import com.brivavex.ms.client.mt.concrete.QuickSendMTGateway;
import com.brivavex.ms.message.mms.MmsMTMessage;
import com.brivavex.ms.message.mms.MmsMessageSource;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.tools.cache.LruMapCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * A service program on the client library. MOAgentImpl takes the MOs of the products in its map
 * file from the server's MO BEEP port and hands them to their ProductService (ExampleProductService),
 * which answers through DefaultMTGateway or QuickSendMTGateway on the server's MT BEEP port.
 * MOGatewayImpl injects simulated MOs after a delay. Settings: example/example.properties, each
 * overridden by a key=value argument.
 */
public class ExampleService {

	private static final Logger logger = Logger.getLogger(ExampleService.class);

	private static final String SESSION_CACHE = "mo-sessions";

	private Properties settings;
	private File dataDir;
	private DefaultMTGateway defaultMTGateway;
	private QuickSendMTGateway quickSendMTGateway;
	private BeepMOTransport agentTransport;
	private MOGatewayImpl moGateway;
	private MOAgentImpl agent;

	public ExampleService(Properties settings) {
		this.settings = settings;
		this.dataDir = new File(settings.getProperty("data.dir"));
	}

	private BeepMOTransport moTransport() {
		BeepMOTransport t = new BeepMOTransport();
		t.setHost(settings.getProperty("server.host"));
		t.setPort(Integer.parseInt(settings.getProperty("mo.beep.port")));
		t.setProfileUri("beep://mo-gateway.example/mo");
		return t;
	}

	/** the MT side: DefaultMTGateway (persist file, retry) and QuickSendMTGateway */
	public void initMT() throws Exception {
		dataDir.mkdirs();
		String host = settings.getProperty("server.host");
		int port = Integer.parseInt(settings.getProperty("mt.beep.port"));
		BeepMTTransport transport = new BeepMTTransport();
		transport.setHost(host);
		transport.setPort(port);
		defaultMTGateway = new DefaultMTGateway();
		defaultMTGateway.setTransport(transport);
		defaultMTGateway.setPersistFile(new File(dataDir, "mt-gateway.persist").getPath());
		defaultMTGateway.setResendWaitTime(10000L);
		defaultMTGateway.init();
		quickSendMTGateway = new QuickSendMTGateway();
		quickSendMTGateway.setHost(host);
		quickSendMTGateway.setPort(port);
		quickSendMTGateway.setProfileUri("beep://brivavex.com/mt");
		quickSendMTGateway.init();
		ExampleProductService.setMTGateway("quick".equals(settings.getProperty("mt.gateway")) ? quickSendMTGateway : defaultMTGateway);
	}

	/** the MO side: MOGatewayImpl, the session manager over an LRU cache, MOAgentImpl */
	public void initMO() throws Exception {
		moGateway = new MOGatewayImpl();
		moGateway.setPersistFilename(new File(dataDir, "mo-gateway.persist").getPath());
		moGateway.setMOTransport(moTransport());
		moGateway.init();

		LruMapCache cache = new LruMapCache(10000, 30 * 60 * 1000L, true, SESSION_CACHE);
		MOSessionManagerImpl sessions = new MOSessionManagerImpl();
		sessions.setCacheManager(name -> cache);
		sessions.setCacheName(SESSION_CACHE);

		File errors = new File(dataDir, "mo-errors");
		errors.mkdirs();
		agentTransport = moTransport();
		agent = new MOAgentImpl();
		agent.setConfigFileName(settings.getProperty("map.file"));
		agent.setMOTransport(agentTransport);
		agent.setMOSessionManager(sessions);
		agent.setQueryTimeout(5000);
		agent.setQueueDir(errors);
		agent.init();
	}

	/** the receive thread is left with an empty map and idles; the gateways stop */
	public void stop() throws Exception {
		if (agent != null) {
			agent.loadFrom(new ByteArrayInputStream("<sms-mo-maps/>".getBytes()));
			agentTransport.close();
		}
		defaultMTGateway.stop();
		quickSendMTGateway.destroy();
	}

	/** a simulated MO of the settings' operator, sent to the server after the delay */
	public void inject(String mobile, String content, long delay) {
		moGateway.send(new SmSMOMessage(settings.getProperty("spid"), settings.getProperty("spcode"), "",
				new MSISDN(mobile), content), delay);
	}

	/** an MMS of a zip (mms.conf and the media) or of a directory holding those files; returns it as sent */
	public MmsMTMessage sendMms(File source, String mobile, String subject) throws Exception {
		MSISDN to = new MSISDN(mobile);
		MmsMTMessage mms = new MmsMTMessage(settings.getProperty("spid"), "", to, to, settings.getProperty("product"),
				FeeCategory.FREE.toString(), subject);
		try (InputStream in = source.isDirectory() ? new ByteArrayInputStream(zip(source)) : new FileInputStream(source)) {
			MmsMessageSource ms = new MmsMessageSource(in);
			mms.setSmilText(ms.getSmilAsString());
			mms.addAttachments(ms.getDataSources());
			defaultMTGateway.sendDirectly(mms);
			return mms;
		}
	}

	/** the files of a directory (mms.conf and the media) as a zip */
	public static byte[] zip(File dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			File[] files = dir.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static void usage() {
		System.out.println("Usage: java -Dfile.encoding=GBK -cp \"target/classes:target/lib/*\" example.ExampleService [key=value ...]");
		System.out.println("           [-inject MOBILE CONTENT SECONDS]    also inject a simulated MO after SECONDS");
		System.out.println("       ... example.ExampleService [key=value ...] -mms ZIP_OR_DIR MOBILE SUBJECT    send one MMS and exit");
		System.out.println("  settings (example/example.properties): server.host, mo.beep.port, mt.beep.port, map.file, mt.gateway (default|quick), data.dir, spid, spcode, product");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("example/example.properties")) {
			settings.load(in);
		}
		String[] inject = null;
		String[] mms = null;
		for (int i = 0; i < args.length; i++) {
			if ((args[i].equals("-inject") || args[i].equals("-mms")) && i + 3 < args.length) {
				String[] a = Arrays.copyOfRange(args, i + 1, i + 4);
				if (args[i].equals("-inject")) inject = a;
				else mms = a;
				i += 3;
			} else if (args[i].indexOf('=') > 0 && !args[i].startsWith("-")) {
				settings.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			} else {
				usage();
			}
		}
		ExampleService service = new ExampleService(settings);
		service.initMT();
		if (mms != null) {
			try {
				MmsMTMessage m = service.sendMms(new File(mms[0]), mms[1], mms[2]);
				System.out.println("[mms] [sent] [" + mms[1] + "] [" + mms[2] + "] [" + m.getDataSources().length + " media] " + m.getSmilText());
			} catch (Exception e) {
				System.out.println("[mms] [failed] [" + mms[1] + "] [" + e + "]");
			}
			System.exit(0);
		}
		service.initMO();
		if (inject != null) {
			service.inject(inject[0], inject[1], Long.parseLong(inject[2]) * 1000);
		}
		logger.info("[example] [started] " + settings);
		// the MOs whose service failed wait in the agent's error queue; retry them each minute
		while (true) {
			Thread.sleep(60000);
			service.agent.handleError();
		}
	}
}
