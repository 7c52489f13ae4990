/*
 * Media reference inside a par, identified by file id and type; ParImpl indexes its class table by
 * these constants minus one.
 */
package com.brivavex.ms.message.mms.smil;

public interface SmilRefData extends SmilObject {
	public int IMAGE = 0x01;

	public int TEXT = 0x02;

	public int AUDIO = 0x03;

	public int SMIL = 0x04;

	public String getFileID();

	public void setFileID(String N);

	public int getType();

	public void setRegionName(String region);

	public String getRegionName();
}
