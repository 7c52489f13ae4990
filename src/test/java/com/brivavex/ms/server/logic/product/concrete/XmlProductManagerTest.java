/*
 * Round-trips a product whose operator entry has only an unsubscribe trigger: it is loaded from an
 * inline XML string, written out with saveTo, and read back into a fresh XmlProductManager, which
 * must still recognise the trigger.
 */
package com.brivavex.ms.server.logic.product.concrete;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XmlProductManagerTest {

	@Test
	public void anOperatorWithUnsubscribeTriggersAloneIsSavedAndLoadsBack() throws Exception {
		XmlProductManager manager = new XmlProductManager();
		manager.setWatchdogModel(false);
		manager.loadFrom(new ByteArrayInputStream(("<products-list><product id=\"news\" isSub=\"true\"><properties/>"
				+ "<operator spid=\"unicom-9000\"><unsub cmd=\"TD\" toicp=\"10659000\"/></operator></product></products-list>").getBytes("UTF-8")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manager.saveTo(out);
		XmlProductManager again = new XmlProductManager();
		again.loadFrom(new ByteArrayInputStream(out.toByteArray()));
		// The saved XML is the assertion message, so a failure shows what saveTo wrote.
		assertTrue(out.toString("UTF-8"), again.getProduct("news").isUnSubCmd("unicom-9000", "TD", "10659000", true));
	}
}
