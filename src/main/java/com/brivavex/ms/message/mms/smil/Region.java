/*
 * Position and size of a named region; RegionImpl stores percentages as negative values and pixels
 * as non-negative ones.
 */
package com.brivavex.ms.message.mms.smil;

public interface Region extends SmilObject {
	public String getId();

	public void setId(String t);

	public int getWidth();

	public void setWidth(int width);

	public int getHeight();

	public void setHeight(int height);

	public int getLeft();

	public void setLeft(int t);

	public int getTop();

	public void setTop(int top);
}
