/*
 * Copies the shipped channels.xml to a temp file and loads it into two managers. One is in admin
 * mode; the other keeps its default mode and is registered with the config-file watchdog. The
 * admin adds a category, group and item, removes one item and saves. The test then polls until the
 * watcher's view matches the admin's and checks the added and removed ids.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.server.logic.channel.ChannelCategory;
import com.brivavex.ms.server.logic.channel.ChannelGroup;
import com.brivavex.ms.server.logic.channel.ChannelItem;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Admin calls on a temp copy of the shipped channels.xml: an admin-mode manager adds, removes and
 * saves; a watchdog-mode manager on the same file reloads the saved file and holds the same
 * channels.
 */
public class ChannelManagerImplTest {

	/**
	 * Flattens a manager to a sorted set: one string per category/group pair and one per item with
	 * all its fields. Two managers then compare with equals regardless of list order.
	 */
	static Set<String> dump(ChannelManagerImpl m) {
		Set<String> s = new TreeSet<String>();
		for (ChannelCategory c : m.getChannelCategories()) {
			for (ChannelGroup g : c.getChannelGroups()) {
				s.add(c.getChannelCategoryId() + "|" + c.getDesc() + "|" + g.getChannelGroupId() + "|" + g.getDesc());
				for (ChannelItem i : g.getChannelItems()) {
					s.add(i.getChannelId() + "|" + i.getDesc() + "|" + i.getFenchengType() + "|" + i.getFenchengRate() + "|"
							+ i.getStatus() + "|" + i.isHide());
				}
			}
		}
		return s;
	}

	@Test
	public void saveThenReloadGivesTheSameChannels() throws Exception {
		File file = new File(Files.createTempDirectory("channels").toFile(), "channels.xml");
		Files.copy(Paths.get("src/main/webapp/WEB-INF/conf/channels.xml"), file.toPath());
		// Backdated by 10 seconds so the save below surely moves the modification time forward.
		file.setLastModified(System.currentTimeMillis() - 10000);

		ChannelManagerImpl admin = new ChannelManagerImpl();
		admin.setConfigFile(file.getPath());
		// Only the admin is switched out of the default mode; the watcher keeps it.
		admin.setWatchdogModel(false);
		admin.load();
		ChannelManagerImpl watcher = new ChannelManagerImpl();
		watcher.setConfigFile(file.getPath());
		watcher.load();
		// Registers the watcher for changes to this file, so a save by the admin reaches it.
		ConfigFileChangedAdapter.getInstance().addListener(file, watcher);
		assertEquals(dump(admin), dump(watcher));

		// The item's id is built from the three ids in upper case: game, wap, 001 gives
		// GAME_WAP_001, as checked below.
		admin.addChannelCategory("game", "游戏").addChannelGroup("wap", "wap 站").addChannelItem("001", "一号", "SHARE", 50, "USING", true);
		assertTrue(admin.getChannelGroup("SP", "WEB").removeChannelItem("SP_WEB_002"));
		admin.save();

		// Polls every 100 ms, at most 50 times (about 5 seconds), until the watcher has reloaded.
		for (int i = 0; i < 50 && !dump(admin).equals(dump(watcher)); i++) {
			Thread.sleep(100);
		}
		assertEquals(dump(admin), dump(watcher));
		assertTrue(watcher.isValid("GAME_WAP_001"));
		assertEquals("一号", watcher.getChannelItem("GAME_WAP_001").getDesc());
		assertFalse(watcher.isValid("SP_WEB_002"));
		// A sibling of the removed item stays valid, so removal touched only the named item.
		assertTrue(watcher.isValid("SP_WEB_001"));
	}
}
