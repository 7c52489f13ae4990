/*
 * Overall width and height; RootLayoutImpl stores percentages as negative values.
 */
package com.brivavex.ms.message.mms.smil;

public interface RootLayout extends SmilObject {
	public int getWidth();

	public int getHeight();

	public void setWidth(int N);

	public void setHeight(int N);
}
