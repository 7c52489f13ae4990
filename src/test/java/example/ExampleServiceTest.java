/*
 * All tests share one operator gateway double, opened before the first test and closed after the
 * last. Each test builds its own service over a new temp directory. Each test uses a different
 * recipient number (…51, …52), so the messages recorded for one test do not mix with another's.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.mms.MmsMTMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.activation.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example service on the server's wiring: an operator MO of its product reaches
 * ExampleProductService through MOAgentImpl and BeepMOTransport, and its answer reaches the
 * operator gateway (a recording double); an MMS built from the sample files goes the same way out.
 */
public class ExampleServiceTest {

	static OperatorGatewayDouble gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.close();
	}

	/**
	 * Writes a map file that sends product "news" to example.ExampleProductService. It takes the
	 * MO and MT ports from ServerContext and points data.dir at the same temp directory.
	 */
	static ExampleService service() throws Exception {
		File dir = Files.createTempDirectory("example").toFile();
		File map = new File(dir, "map.xml");
		Files.write(map.toPath(), "<sms-mo-maps><map product=\"news\">example.ExampleProductService</map></sms-mo-maps>".getBytes());
		Properties p = new Properties();
		p.setProperty("server.host", "127.0.0.1");
		p.setProperty("mo.beep.port", String.valueOf(ServerContext.port("mo.beep.port")));
		p.setProperty("mt.beep.port", String.valueOf(ServerContext.port("mt.beep.port")));
		p.setProperty("map.file", map.getPath());
		p.setProperty("mt.gateway", "default");
		p.setProperty("data.dir", dir.getPath());
		p.setProperty("spid", "cmcc-2000");
		p.setProperty("product", "news");
		return new ExampleService(p);
	}

	@Test
	public void eachMOOfTheProductIsAnsweredCountedInTheSendersSession() throws Exception {
		ExampleService service = service();
		service.initMT();
		service.initMO();
		try {
			// The MO text "XW" is encoded as GBK bytes.
			gateway.mos.add(new SmSMOMessage("2000", "106620001", new MSISDN("13800000051"), "", "L1", 0, "XW".getBytes("GBK")));
			String answer = gateway.mtsTo("13800000051", 1).get(0).getContentAsString();
			assertTrue(answer, answer.startsWith("Got XW (your MO no. 1)"));
			gateway.mos.add(new SmSMOMessage("2000", "106620001", new MSISDN("13800000051"), "", "L2", 0, "XW 2".getBytes("GBK")));
			// The second answer, index 1, carries MO no. 2, which shows that the count is kept per
			// sender across both MOs.
			MTMessage mt = gateway.mtsTo("13800000051", 2).get(1);
			assertTrue(mt.getContentAsString().startsWith("Got XW 2 (your MO no. 2)"));
			assertEquals("news", mt.getProduct());
			// Product "news" and fee code "F0" come from the service's answer, not from the MO.
			assertEquals("F0", mt.getFeeCode());
		} finally {
			service.stop();
		}
	}

	@Test
	public void anMmsOfTheSampleFilesReachesTheGatewayWithItsMediaAndSmil() throws Exception {
		ExampleService service = service();
		service.initMT();
		// Only the MT side is started, because sending an MMS needs no incoming MO.
		try {
			// The path is relative to the working directory, so the test depends on where it is
			// run from.
			service.sendMms(new File("example/data/mms"), "13800000052", "Example MMS");
		} finally {
			service.stop();
		}
		// The check runs after stop, so the MMS must already be recorded by the gateway.
		MmsMTMessage mms = (MmsMTMessage) gateway.mtsTo("13800000052", 1).get(0);
		assertEquals("Example MMS", mms.getSubject());
		TreeSet<String> names = new TreeSet<String>();
		for (DataSource ds : mms.getDataSources()) {
			names.add(ds.getName() + " " + ds.getContentType());
		}
		// The names and types are compared as sorted sets, so the order of the parts does not
		// matter.
		assertEquals(new TreeSet<String>(Arrays.asList("0.jpeg image/jpeg", "0.text text/plain", "1.text text/plain")), names);
		String smil = mms.getSmilText();
		// Each "<par>" durations and each region pairing must appear after the start of the SMIL
		// text.
		assertTrue(smil, smil.indexOf("<par dur=\"5s\">") > 0 && smil.indexOf("<img src=\"0.jpeg\" region=\"Image\"/>") > 0
				&& smil.indexOf("<par dur=\"3s\">") > 0 && smil.indexOf("<text src=\"1.text\" region=\"Image\"/>") > 0);
	}
}
