/*
 * Name and content pair written as a meta element.
 */
package com.brivavex.ms.message.mms.smil;

public interface Meta extends SmilObject {
	public String getName();

	public void setName(String N);

	public String getContent();

	public void setContent(String N);
}
