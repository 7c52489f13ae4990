/*
 * Holds one layout region: an id, plus top, left, width and height stored as ints, where
 * non-negative means pixels and negative means a percentage. configure reads each attribute
 * through parseScale, which produces that encoding, and getConfig reverses it, writing -50 as
 * "50%" and 120 as "120". RootLayoutImpl reads its size through the same parseScale.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Region;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegionImpl implements Region {
	/**
	 * Group 2 is the last number in the string and group 3 an optional px or % unit; any text
	 * before the number is ignored.
	 */
	private static final Pattern m_oPattern = Pattern
			.compile("(^|.*[^\\d\\.]+)(\\d+|\\d+\\.\\d+)\\s*([Pp][Xx]|[%])?\\s*$");

	private String ID = null;

	private int Top = 0;

	private int Left = 0;

	private int Width = 0;

	private int Height = 0;

	protected RegionImpl() {
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("region", "");

		if (ID != null)
			ret.setAttribute("id", ID);

		// A stored 0 is written without a unit, so "0%" read in comes back out as "0".
		if (Top >= 0)
			ret.setAttribute("top", "" + Top);
		else
			ret.setAttribute("top", "" + -Top + "%");

		if (Left >= 0)
			ret.setAttribute("left", "" + Left);
		else
			ret.setAttribute("left", "" + -Left + "%");

		if (Width >= 0)
			ret.setAttribute("width", "" + Width);
		else
			ret.setAttribute("width", "" + -Width + "%");

		if (Height >= 0)
			ret.setAttribute("height", "" + Height);
		else
			ret.setAttribute("height", "" + -Height + "%");

		return ret;
	}

	/* Region section */

	public void setWidth(int N) {
		Width = N;
	}

	public void setHeight(int N) {
		Height = N;
	}

	public void setTop(int N) {
		Top = N;
	}

	public void setLeft(int N) {
		Left = N;
	}

	public void setId(String N) {
		ID = N;
	}

	public void configure(Configuration c) throws ConfigurationException {
		// id is read without a default, unlike the four coordinates, which default to "0".
		ID = c.getAttribute("id");
		Top = parseScale(c.getAttribute("top", "0"));
		Left = parseScale(c.getAttribute("left", "0"));
		Width = parseScale(c.getAttribute("width", "0"));
		Height = parseScale(c.getAttribute("height", "0"));
	}

	/**
	 * Percentages are returned as negative values.
	 * 
	 * @param strScale
	 *            java.lang.String
	 * @return int
	 */
	public static final int parseScale(String strScale) {
		// 100
		// 100px
		// 100%
		long l = System.currentTimeMillis();
		Matcher oMatcher = m_oPattern.matcher(strScale);
		String[] strMatchArr = null;
		if (oMatcher.matches()) {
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
		int iScale = 0;
		// Traced: "100px" keeps 100, "12.6" rounds to 13 and "100%" becomes -100; a px unit is
		// accepted but changes nothing.
		if (iLength == 4) {
			iScale = (int) Math.round(Double.parseDouble(strMatchArr[2]));
			if (strMatchArr[3] == null || !(strMatchArr[3].equals("%"))) {
			} else {
				iScale = -iScale;
			}
		} else {
			// Text with no digits, such as "auto", yields 0 after this warning.
			System.out.println("[RegionImpl.java] [WARNING] [parseScale] [no-match] [" + strScale
					+ "]");
		}
		l = System.currentTimeMillis() - l;
		if (l > 10) {
			System.out.println("[RegionImpl.java] [" + strScale + "] [" + iScale + "] [uses] ["
					+ l + "ms]");
		}
		return iScale;
	}

	public String getId() {
		return ID;
	}

	public int getWidth() {
		return Width;
	}

	public int getHeight() {
		return Height;
	}

	public int getLeft() {
		return Left;
	}

	public int getTop() {
		return Top;
	}

}
