package com.brivavex.ms.message.mms.smil;

/**
 * Groups media references with a duration kept in milliseconds.
 */
public interface Par extends SmilObject {
	public SmilRefData[] getRefData();

	/* not null will be returned when replacing the old one! */
	public SmilRefData setRefData(SmilRefData N);

	public SmilRefData removeRefData(String Type);

	public int getDurMill();

	public void setDurMill(int N);
}
