/*
 * Round-trips the shipped product stamp rules through save and reload on a temporary copy. Rules
 * are compared as sorted sets of pipe-joined field strings, so their order in either manager does
 * not matter. The admin manager removes the second cmcc-2000 rule, adds a new one and saves. The
 * watcher is registered with the file watchdog, and the test polls up to about five seconds for it
 * to pick up the change.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Admin calls on a temp copy of the shipped product-stamps.xml: an admin-mode manager adds, removes
 * and saves; a watchdog-mode manager on the same file reloads the saved file and holds the same
 * rules.
 */
public class ProductStampManagerImplTest {

	/**
	 * Joins every compared field of a rule into one string, so two rules are equal here only if
	 * all these fields agree.
	 */
	static String line(ProductStampItemImpl i) {
		return i.getSpid() + "|" + i.getStampId() + "|" + i.getShowCmd() + "|" + i.getShowToicp() + "|" + i.getProvince() + "|"
				+ i.isIgnoreCase() + "|" + i.getCmdLen() + "|" + i.getDesc();
	}

	static Set<String> dump(ProductStampManagerImpl m) {
		Set<String> s = new TreeSet<String>();
		for (ProductStampItemImpl i : m.getStamps()) {
			s.add(line(i));
		}
		return s;
	}

	@Test
	public void saveThenReloadGivesTheSameRules() throws Exception {
		File file = new File(Files.createTempDirectory("stamps").toFile(), "product-stamps.xml");
		Files.copy(Paths.get("src/main/webapp/WEB-INF/conf/product-stamps.xml"), file.toPath());
		// The copy's modification time is set ten seconds back, so the save below gives the file a
		// clearly later timestamp for the change watchdog to notice.
		file.setLastModified(System.currentTimeMillis() - 10000);

		ProductStampManagerImpl admin = new ProductStampManagerImpl();
		admin.setConfigFile(file.getPath());
		admin.setWatchdogModel(false);
		admin.load();
		ProductStampManagerImpl watcher = new ProductStampManagerImpl();
		watcher.setConfigFile(file.getPath());
		watcher.load();
		// This registration is what lets the watcher reload after admin.save(). Without it the
		// wait loop below would run out and the equality assertion would fail.
		ConfigFileChangedAdapter.getInstance().addListener(file, watcher);
		assertEquals(dump(admin), dump(watcher));

		int count = admin.getStamps().length;
		// Index 1 needs at least two shipped rules for cmcc-2000. The rule is removed by its stamp
		// id, spid, province, command and toicp.
		ProductStampItemImpl gone = admin.getStampBySpid("cmcc-2000")[1];
		admin.removeStamp(gone.getStampId(), "cmcc-2000", gone.getProvince(), gone.getShowCmd(), gone.getShowToicp());
		ProductStampItemImpl added = admin.addStamp("game", "游戏 广东", "cmcc-2000", "guangdong", "YXGD", "10662000", false);
		admin.save();

		// Polls up to 50 times at 100 ms each, until the watcher's rules equal the admin's. A
		// timeout shows up as a mismatch in the assertions that follow.
		for (int i = 0; i < 50 && !dump(admin).equals(dump(watcher)); i++) {
			Thread.sleep(100);
		}
		Set<String> rules = dump(watcher);
		assertEquals(dump(admin), rules);
		// One rule removed and one added leaves the count unchanged.
		assertEquals(count, watcher.getStamps().length);
		assertTrue(rules.contains(line(added)));
		assertFalse(rules.contains(line(gone)));
	}
}
