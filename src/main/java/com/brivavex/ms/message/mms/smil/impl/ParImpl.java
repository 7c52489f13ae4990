/*
 * Holds one par entry: a list of media references (image, text, audio or nested ref) and a
 * duration kept in milliseconds. configure builds the references from child elements by tag name
 * and reads dur through parseDur. getConfig writes them back as a par element with dur in whole
 * seconds or in milliseconds. setRefData and removeRefData act on the first reference whose class
 * matches, using the TestClasses table.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Par;
import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParImpl implements Par {
	/**
	 * Group 1 is any prefix ending in a non-digit, group 2 is the last number (digits with an
	 * optional fractional part), group 3 is an optional s or ms unit. For "2s" the groups are 2
	 * and s.
	 */
	private static final Pattern m_oPattern = Pattern
			.compile("(^|.*[^\\d.]+)(\\d+(?:\\.\\d+)?)\\s*([Mm][Ss]|[Ss])?\\s*$");

	/**
	 * Duration in milliseconds; written as seconds only when it divides evenly by 1000.
	 */
	private int Dur = 0;

	private List RefList = null;

	/**
	 * Reference classes indexed by the SmilRefData type constant minus one, so IMAGE (1) maps to
	 * slot 0 and SMIL (4) to slot 3.
	 */
	private static Class[] TestClasses = null;

	static {
		TestClasses = new Class[4];
		TestClasses[SmilRefData.IMAGE - 1] = SmilImage.class;
		TestClasses[SmilRefData.TEXT - 1] = SmilText.class;
		TestClasses[SmilRefData.AUDIO - 1] = SmilAudio.class;
		TestClasses[SmilRefData.SMIL - 1] = SmilRef.class;
	}

	protected ParImpl() {
		RefList = new Vector();
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("par", "");
		for (int x = 0; x < RefList.size(); x++) {
			SmilRefData rf = (SmilRefData) RefList.get(x);
			ret.addChild(rf.getConfig());
		}

		// Example: 2000 is written as "2s", 1500 as "1500ms" and 0 as "0s"; parseDur reads each
		// back to the same number.
		if (Dur % 1000 == 0) {
			int DurSec = Dur / 1000;
			ret.setAttribute("dur", "" + DurSec + "s");
		} else {
			ret.setAttribute("dur", "" + Dur + "ms");
		}

		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		Configuration[] DataConf = c.getChildren();
		// Each child becomes one reference chosen by its element name. Any other name throws
		// ConfigurationException after the earlier children have already been appended.
		for (int x = 0; x < DataConf.length; x++) {
			Configuration x1 = DataConf[x];
			String Type = x1.getName();

			SmilRefData s = null;
			if (Type.equals("img")) {
				s = new SmilImage();
			} else if (Type.equals("text")) {
				s = new SmilText();
			} else if (Type.equals("audio")) {
				s = new SmilAudio();
			} else if (Type.equals("ref")) {
				s = new SmilRef();
			}
			if (s == null) {
				throw new ConfigurationException("Unknow ref type : " + Type);
			}
			s.configure(x1);
			RefList.add(s);
		}

		// A par without dur gets 10000 ms from this default string; text that does not match gets
		// parseDur's 5000 fallback.
		Dur = parseDur(c.getAttribute("dur", "10000ms"));
	}

	/**
	 * @param strDur
	 *            java.lang.String
	 * @return int
	 */
	public static final int parseDur(String strDur) {
		// 2000
		// 2000ms
		// 2ms
		// 2
		// 2s
		// ====>xms
		long l = System.currentTimeMillis();

		// The pattern takes the last number in the string plus an optional s or ms unit, so any
		// text before that number is ignored.
		Matcher oMatcher = m_oPattern.matcher(strDur);
		String[] strMatchArr = null;
		if (oMatcher.matches()) {
			// groupCount is 3 for this pattern, so a match always gives four entries, including a
			// null for an absent unit, which is what the length check below relies on.
			int iLength = oMatcher.groupCount();
			ArrayList al = new ArrayList();
			for (int i = 0; i <= iLength; i++) {
				try {
					al.add(oMatcher.group(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			strMatchArr = (String[]) al.toArray(new String[0]);
		}

		int iLength = strMatchArr == null ? 0 : strMatchArr.length;
		int iDur = 5000;
		// Traced: "1.5s" gives number "1.5" and unit "s", so 1.5 * 1000 rounds to 1500. "2ms" and
		// a bare "2000" keep the number as milliseconds, giving 2 and 2000.
		if (iLength == 4) {
			// Values beyond the int range are clamped by the conversion to int.
			double dDur = Double.parseDouble(strMatchArr[2]);
			if (strMatchArr[3] == null || !(strMatchArr[3].toLowerCase().equals("s"))) {
			} else {
				dDur = dDur * 1000;
			}
			iDur = (int) Math.round(dDur);
		} else {
			System.out.println("[ParImpl.java] [WARNING] [parseDur] [no-match] [" + strDur + "]");
		}
		// The parse time is logged only when it exceeds 10 ms.
		l = System.currentTimeMillis() - l;
		if (l > 10) {
			System.out.println("[ParImpl.java] [" + strDur + "] [" + iDur + "] [uses] ["
					+ l + "ms]");
		}
		return iDur;
	}

	/* Par section */
	public SmilRefData setRefData(SmilRefData N) {
		Class NewType = null;

		// Picks the first table class that N's class is assignable from; for a SmilImage argument
		// that is SmilImage.
		for (int x = 0; x < TestClasses.length; x++)
		{
			if (N.getClass().isAssignableFrom(TestClasses[x])) {
				NewType = TestClasses[x];
				break;
			}
		}

		// Replaces the first existing reference of that class and returns the old one; without
		// one, N is appended and null is returned.
		for (int x = 0; x < RefList.size(); x++) {
			SmilRefData rf = (SmilRefData) RefList.get(x);
			if (rf.getClass().isAssignableFrom(NewType)) {
				return (SmilRefData) RefList.set(x, N);
			}
		}
		RefList.add(N);
		return null;
	}

	public SmilRefData removeRefData(String Type) {
		Class NewClass = null;

		// Maps the element name that configure uses to its class; only the first matching
		// reference is removed and returned, or null if none matches.
		if (Type.equals("img")) {
			NewClass = TestClasses[SmilRefData.IMAGE - 1];
		}
		if (Type.equals("text")) {
			NewClass = TestClasses[SmilRefData.TEXT - 1];
		}
		if (Type.equals("audio")) {
			NewClass = TestClasses[SmilRefData.AUDIO - 1];
		}
		if (Type.equals("ref")) {
			NewClass = TestClasses[SmilRefData.SMIL - 1];
		}

		for (int x = 0; x < RefList.size(); x++) {
			SmilRefData rf = (SmilRefData) RefList.get(x);
			if (rf.getClass().isAssignableFrom(NewClass)) {
				return (SmilRefData) RefList.remove(x);
			}
		}
		return null;
	}

	/**
	 * New array in list order; replacing its slots does not change RefList.
	 */
	public SmilRefData[] getRefData() {
		SmilRefData[] ret = new SmilRefData[RefList.size()];
		for (int x = 0; x < ret.length; x++) {
			ret[x] = (SmilRefData) RefList.get(x);
		}
		return ret;
	}

	public int getDurMill() {
		return Dur;
	}

	public void setDurMill(int N) {
		Dur = N;
	}
}
