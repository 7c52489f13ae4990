/*
 * Holds one province name, set at construction and later read or replaced through the getter and
 * setter.
 */
package com.brivavex.ms.server.logic.operator.concrete;

public class XmlProvince implements com.brivavex.ms.server.logic.operator.Province{

	protected String m_provname;

	public XmlProvince(String provname)
	{
		m_provname = provname;


	}



	public String getProvName() {

		return m_provname;
	}


	public void setProvName(String provname) {
		m_provname = provname;
	}
}
