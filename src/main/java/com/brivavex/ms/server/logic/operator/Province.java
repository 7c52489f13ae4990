/*
 * Declares a province that a node serves, identified by its name.
 */
package com.brivavex.ms.server.logic.operator;

/**
 * 代表一个省份。
 *
 */
public interface Province {
	public void setProvName(String provName);
	public String getProvName();
}
